#!/usr/bin/env bash
# Run by Maven at generate-sources, from the project root: unpacks the AARs that
# dependency:build-classpath listed onto the class paths (test-only ones onto the test class path),
# makes R.java and the resource package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
t=target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
declare -A seen
res=()
packages=""
n=0

# $1: the list of AARs, $2: the folder their classes go to
unpack() {
    for aar in $(tr ':' ' ' < "$1"); do
        if [ -n "${seen[$aar]:-}" ]; then
            continue
        fi
        seen[$aar]=1
        n=$((n + 1))
        # Two AARs share the file name runtime-1.1.1.aar, so each gets its own numbered folder.
        dir="$t/aar/$n"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                unzip -q -o "$jar" -d "$2"
            fi
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
}

unpack "$t/aars-compile.txt" "$t/classes"
unpack "$t/aars-test.txt" "$t/test-classes"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "${packages#:}" -F "$t/apphub.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$PWD/$t/apphub.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lordafen.apphub
END
