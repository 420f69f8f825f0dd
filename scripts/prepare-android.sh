#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before javac, for Maven:
#  - installs the npm packages (Capacitor's Java sources) when they are missing;
#  - takes classes.jar out of each AAR that maven-dependency-plugin copied to target/aar;
#  - merges the manifest as a debug build does, into target/AndroidManifest.xml;
#  - links the app's, Capacitor's and the AARs' resources with Debian's aapt into R.java files
#    and target/resources.ap_, which Robolectric loads (test_config.properties);
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund

mkdir -p $T/classes $T/test-classes $T/aar-x $T/aar-res
packages=()
res_dirs=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    x=$T/aar-x/$name
    if [ ! -d "$x" ]; then
        mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
        # The test-only AAR (androidx.test monitor) goes on the test class path alone.
        case "$name" in monitor-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/*' >/dev/null
        done
        if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
            cp -r "$x/res" "$T/aar-res/$name"
            # Debian's aapt rejects <id name="x"/> in values files, and its framework-res.apk
            # (API 29) has no android:lStar (API 31).
            find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar">/d' \
                -e 's# android:lStar="[^"]*"##g' {} +
            find "$T/aar-res/$name" -path '*/color*' -name '*.xml' -exec sed -i -E \
                -e 's# android:lStar="[^"]*"##g' {} +
        fi
    fi
    [ -d "$T/aar-res/$name" ] && res_dirs+=(-S "$T/aar-res/$name")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$name" = "${name#monitor-}" ]; then packages+=("$pkg"); fi
done
packages+=(com.getcapacitor.android)

rm -rf $T/assets && mkdir -p $T/assets
cp -r "$CAP/assets/." $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/

# The merged manifest, as a debug build's: the application is debuggable and the JPUSH_APPKEY
# placeholder takes the build's value (Maven property jpush.appkey, empty by default).
sed -e 's#<application#<application android:debuggable="true"#' \
    -e "s#\${JPUSH_APPKEY}#${JPUSH_APPKEY:-}#" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
# framework-res.apk (API 29) lacks the newer foregroundServiceType names; Robolectric reads the
# manifest itself, so aapt gets a copy without them.
mkdir -p $T/aapt
sed -E 's# android:foregroundServiceType="[^"]*"##' $T/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M $T/aapt/AndroidManifest.xml \
    -S src/main/res -S "$CAP/res" "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -A $T/assets -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=dev.peldenex.gravity
PROPS
