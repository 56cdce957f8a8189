#!/usr/bin/env bash
# Maven calls this in generate-sources, after copying the AARs to target/aars: it unpacks each
# AAR's classes into target/classes (target/test-classes for test AARs), and aapt links
# src/main/res with the AARs' res into R sources and the resource apk that Robolectric reads.
set -euo pipefail
t="$PWD/target"
res=() pkgs=()
for aar in "$t"/aars/*/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes="$t/classes"
    [[ "$aar" == */test/* ]] && classes="$t/test-classes"
    mkdir -p "$classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=org.cydavio
PROPS
