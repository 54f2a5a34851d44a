#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes go on the class path (the app's
# into target/classes, the ones Robolectric brings into target/test-classes), and Debian's aapt
# builds R and the resource package from src/main/res and the app's AARs' res folders.
set -e
cd "$(dirname "$0")/target"
res=(); pkgs=()
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    case "$(basename "$aar")" in
        monitor-*|espresso-idling-resource-*) out=test-classes ;;
        *) out=classes
           [ -d "$dir/res" ] && res+=(-S "$dir/res")
           pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)") ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
