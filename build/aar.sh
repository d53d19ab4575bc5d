#!/usr/bin/env bash
# Run by the Maven build (generate-sources) with the AARs it resolved.
#   aar.sh FRAMEWORK_RES_APK AAR...  unpacks each AAR, puts its classes in target/classes and runs
#                                    aapt over the app's and the AARs' resources: R classes in
#                                    target/generated-sources/r, the resource table in
#                                    target/resources.ap_ (read by Robolectric).
#   aar.sh --test AAR...             puts the test AARs' classes in target/test-classes.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
first=$1; shift

if [ "$first" = --test ]; then
    classes=$target/test-classes
else
    classes=$target/classes
fi
mkdir -p "$classes" "$target/aar"

res_args=()
packages=()
for aar in "$@"; do
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows no <id name=".."/> tag in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

[ "$first" = --test ] && exit 0

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I "$first" \
    -S "$root/src/main/res" "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
