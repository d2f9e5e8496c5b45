#!/usr/bin/env bash
# Builds one resource apk (target/resources.ap_) from src/main/res and the res of every AAR in
# target/aar/main, and writes R.java with constant ids into target/generated-sources/r for the
# app (the manifest's package), its two library parts and each AAR that has resources.
# androidx.cardview and androidx.lifecycle.runtime are left out: their R classes are committed.
# Usage: aapt-package.sh <framework-res.apk>
set -eu
cd "$(dirname "$0")/.."
res=(-S src/main/res)
pkgs=de.galvirix.subscription:de.galvirix.featurenotes.android
for d in target/aar/main/*/; do
  [ -s "$d/R.txt" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  case ":$pkgs:" in *":$pkg:"*) continue ;; esac
  case "$pkg" in ""|androidx.cardview|androidx.lifecycle.runtime) ;; *) pkgs="$pkgs:$pkg" ;; esac
done
mkdir -p target/generated-sources/r
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$1" -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$pkgs"
