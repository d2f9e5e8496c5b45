#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar/<set>-files (set: main or test) into
# target/aar/<set>/<name>/. An AAR whose classes still use android.support, and that holds no
# androidx classes, is jetified first. Values XML that Debian's aapt (v1) rejects is rewritten:
# <id name="x"/> becomes <item type="id" name="x"/>, and an android: attr loses its format.
# Usage: explode-aars.sh <class path of the jetifier>
set -eu
cd "$(dirname "$0")/.."
jetifier_cp=$1
for set in main test; do
  [ -d "target/aar/$set-files" ] || continue
  for aar in "$PWD"/target/aar/$set-files/*.aar; do
    name=$(basename "$aar" .aar)
    out=$PWD/target/aar/$set/$name
    [ -d "$out" ] && continue
    mkdir -p "$out"
    if unzip -l "$aar" classes.jar > /dev/null 2>&1; then
      unzip -p "$aar" classes.jar > "$out.jar"
      support=$(unzip -p "$out.jar" | grep -ac 'android/support/' || true)
      androidx=$(unzip -l "$out.jar" | grep -c ' androidx/' || true)
      rm "$out.jar"
      if [ "$support" -gt 0 ] && [ "$androidx" -eq 0 ]; then
        java -cp "$jetifier_cp" scripts/Jetify.java "$aar" "$out.aar"
        aar=$out.aar
      fi
    fi
    (cd "$out" && jar xf "$aar")
    if [ -d "$out/res" ]; then
      find "$out/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s/<id\s+name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
        s/<attr\s+(name="android:[^"]*")\s+format="[^"]*"/<attr $1/g;' {} +
    fi
  done
done
