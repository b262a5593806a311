#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs onto the class path, makes R and the resource
# APK with Debian's aapt, compiles the engine's JNI libraries and writes Robolectric's test config.
# Arguments: project directory, build directory, java.home.
set -euo pipefail
base=$1 build=$2 jhome=$3
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/classes" "$build/test-classes" "$build/generated-sources/r" "$build/native"

unpack() { # $1 = folder of .aar files, $2 = where their classes go
    for aar in "$1"/*.aar; do
        if [ ! -e "$aar" ]; then continue; fi
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack "$build/aar" "$build/classes"
unpack "$build/aar-test" "$build/test-classes"

res=() packages=()
for dir in "$build"/aar/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/AndroidManifest.xml" \
    -A "$base/src/main/assets" -S "$base/src/main/res" "${res[@]}" -I "$framework" \
    -J "$build/generated-sources/r" -F "$build/resources.ap_" --extra-packages "$extra"

for src in "$base"/src/main/c/*.c; do
    if [ ! -e "$src" ]; then continue; fi
    name=$(basename "$src" .c)
    gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$build/native/lib$name.so" "$src"
done

mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_custom_package=com.privilio.playguitarhits
android_merged_manifest=$base/AndroidManifest.xml
PROPS
