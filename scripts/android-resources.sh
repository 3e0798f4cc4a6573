#!/usr/bin/env bash
# Build step run by Maven in the initialize phase (see pom.xml): unpacks the support library AARs
# that maven-dependency-plugin copied to target/aar (their classes go onto the class path in
# target/classes), then runs Debian's aapt over the app's and the AARs' resources to make R for
# the app and for each library, and the resources package that Robolectric reads.
set -euo pipefail
target=$1
generated=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
mkdir -p "$target/classes" "$generated" "$target/test-classes/com/android/tools"

resources=()
packages=()
for aar in "$aars"/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$generated" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=bradafen.android.appointmentmanager
PROPS
