#!/usr/bin/env bash
# Lo llama Maven: clases de los AAR a target/classes; recursos con aapt a target/resources.ap_ y R.java.
set -e
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=() pkgs=com.getcapacitor.android
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt 1 solo lee la forma larga de los id
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res+=(-S "$d/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_ -J $t/generated-sources/r --extra-packages "$pkgs"
rm $t/generated-sources/r/cl/bradevo/app/R.java
