#!/bin/sh
# Unzips the AARs that maven-dependency-plugin copied to target/aars/{main,test},
# puts their classes.jar contents on the class path (target/classes, target/test-classes),
# and runs Debian's aapt to make final-id R.java for the app and for each library whose code uses its own R,
# plus the resource package target/app.ap_ that Robolectric loads.
# usage: aapt.sh <project.basedir> <project.build.directory>
set -eu
B=$1; T=$2
GEN=$T/generated-sources/aapt
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$GEN"; mkdir -p "$GEN" "$T/classes" "$T/test-classes"
RES=""; PKGS=""
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    [ "$scope" = main ] || continue
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES="$RES -S $d/res"
    # an R class is needed only for a library whose code refers to <its package>.R
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -aqF "$(echo "$pkg" | tr . /)/R\$"; then
      case ":$PKGS:" in *":$pkg:"*) ;; *) PKGS="${PKGS:+$PKGS:}$pkg";; esac
    fi
  done
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" $RES \
  -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$PKGS" \
  -F "$T/app.ap_"
