package apps.darkmode.darkapp.Cleaner_detail_Acts;

/**
 * One file listed by the video and GIF screens: the file, its cached thumbnail, its size in bytes
 * as a decimal string, and whether it is selected.
 */
public class darkmode_VideoProperties {

    String filePath;
    private String cachePath;
    private String fileSize;
    boolean isChecked;

    public darkmode_VideoProperties(String filePath, String cachePath, String fileSize, boolean isChecked) {
        this.filePath = filePath;
        this.cachePath = cachePath;
        this.fileSize = fileSize;
        this.isChecked = isChecked;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
