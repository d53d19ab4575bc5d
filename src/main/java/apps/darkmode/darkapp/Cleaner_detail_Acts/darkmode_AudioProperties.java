package apps.darkmode.darkapp.Cleaner_detail_Acts;

/**
 * One file listed by the document screens. Sizes and dates are kept as the decimal strings the
 * screens build them from.
 */
public class darkmode_AudioProperties {

    private String fileName;
    private String lastModified;
    private String fileSize;
    private String filePath;

    public darkmode_AudioProperties(String fileName, String lastModified, String fileSize, String filePath) {
        this.fileName = fileName;
        this.lastModified = lastModified;
        this.fileSize = fileSize;
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getFilePath() {
        return filePath;
    }
}
