#!/bin/bash
# Called by pom.xml with the AAR dependencies: puts their classes on the class path (target/classes),
# packages the manifest and all resources with Debian's aapt into target/app.apk for Robolectric,
# and compiles the libraries' R classes. The hand-written com.renbedor.app.R stays the app's own.
set -e
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes
res=() packages=()
for aar in "$@"; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do
        [ -f $jar ] && unzip -qo $jar -d $t/classes -x 'META-INF/*'
    done
    if [ -d $d/res ]; then
        res+=(-S $d/res)
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
    fi
done
# Debian's aapt 1 wants <item type="id"> and knows no android:lStar (Android 10's framework-res).
sed -i 's/<id name=/<item type="id" name=/' $t/aar/lifecycle-runtime-*/res/values/values.xml
sed -i '/android:lStar/d' $t/aar/core-1*/res/values/values.xml
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk \
    -m -J $t/r --extra-packages $(IFS=:; echo "${packages[*]}")
javac -nowarn -d $t/classes $(find $t/r -name R.java ! -path '*/com/renbedor/app/*')
