#!/bin/bash
# Makes the untracked Android SDK folder example/sdk from Debian's build-tools and Maven Central's
# android.jar (no Debian package ships a platform), the example's local.properties, and the
# stand-in LBApplication jar stubs/build/lbapp.jar. Run after `mvn -B install`, which fetches
# com.google.android:android:4.1.1.4 into the local Maven repository.
set -e
cd "$(dirname "$0")"
SDK=$PWD/sdk
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
rm -rf "$SDK" && mkdir -p "$SDK/build-tools" "$SDK/platforms/android-23" "$SDK/tools"

cp -r /usr/lib/android-sdk/build-tools/debian "$SDK/build-tools/29.0.3"
ln -sf /usr/share/java/apksigner.jar "$SDK/build-tools/29.0.3/apksigner.jar"
ln -s /usr/lib/android-sdk/platform-tools "$SDK/platform-tools"

P=$SDK/platforms/android-23
cp ~/.m2/repository/com/google/android/android/4.1.1.4/android-4.1.1.4.jar "$P/android.jar"
"$JAVA_HOME/bin/jimage" extract --dir "$SDK/jb" --include 'regex:/java.base/java/.*' "$JAVA_HOME/lib/modules"
(cd "$SDK/jb/java.base" && "$JAVA_HOME/bin/jar" uf "$P/android.jar" java)
rm -rf "$SDK/jb"
printf 'Pkg.Revision=3\nAndroidVersion.ApiLevel=23\nPlatform.Version=6.0\n' > "$P/source.properties"
printf 'ro.build.version.sdk=23\nro.build.version.release=6.0\nro.build.version.codename=REL\n' > "$P/build.prop"
echo "sdk.dir=$SDK" > local.properties

mkdir -p ../stubs/build/classes
"$JAVA_HOME/bin/javac" --release 7 -cp "$P/android.jar" -d ../stubs/build/classes ../stubs/com/excelliance/open/LBApplication.java
"$JAVA_HOME/bin/jar" cf ../stubs/build/lbapp.jar -C ../stubs/build/classes .
