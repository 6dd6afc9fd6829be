#!/bin/bash
# Build step (Maven generate-sources): puts the classes of the AAR dependencies on the class paths
# and makes R.java and target/resources.ap_ with Debian's aapt from src/main/res and the AARs' res.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar/x $T/generated-sources/r

explode() { # explode <aar> <classes dir>
  local name x
  name=$(basename "$1" .aar); x=$T/aar/x/$name
  if [ ! -e "$x/.done" ]; then
    rm -rf "$x"; mkdir -p "$x"; unzip -qo "$1" -d "$x"
    # aapt v1 does not know <id name="..."/> in values
    [ -d "$x/res" ] && grep -rlE '<id name=' "$x/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    touch "$x/.done"
  fi
  if [ ! -e "$2/.aar-$name" ]; then
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    touch "$2/.aar-$name"
  fi
}

RES=(); PKGS=()
for a in $T/aar/main/*.aar; do
  explode "$a" $T/classes
  x=$T/aar/x/$(basename "$a" .aar)
  if [ -s "$x/R.txt" ] && [ -d "$x/res" ]; then RES+=(-S "$x/res"); fi
  if [ -s "$x/R.txt" ]; then
    PKGS+=("$(grep -oE 'package="[^"]+"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for a in $T/aar/test/*.aar; do
  [ -e "$a" ] && explode "$a" $T/test-classes
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
