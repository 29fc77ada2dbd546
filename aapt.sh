#!/bin/sh
# Unpacks the AAR dependencies, puts their classes on the class path and builds R and the resource APK.
# Usage: sh aapt.sh <target dir> <framework-res.apk>
set -e
t=$(cd "$1" && pwd); fw=$2; s=""; pk=""
mkdir -p "$t/generated-sources/r"
for a in "$t"/aars/*.aar; do
  d=${a%.aar}; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  case "$a" in */androidx.test.monitor-*) o="$t/test-classes";; *) o="$t/classes";; esac
  mkdir -p "$o"; (cd "$o" && jar xf "$d/classes.jar")
  # the androidx AARs that Firebase brings clash with the support library's attributes: classes only
  case "$d" in */androidx.*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    s="$s -S $d/res"; pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pk#:}" -M src/main/AndroidManifest.xml -S src/main/res $s \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# src/main/java holds it.rentadex.ediary.Manifest itself
rm -f "$t/generated-sources/r/it/rentadex/ediary/Manifest.java"
