# Unpacks the AARs into target/classes; aapt makes their R classes and target/galverex.apk.
set -e
cd target
mkdir -p classes r
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  [ -d $dir/res ] && res="$res -S $dir/res"
  # Debian's aapt doesn't read <id name="x"/>
  sed -i 's/<id name=/<item type="id" name=/' $dir/res/values/values.xml 2>/dev/null || true
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --extra-packages ${packages#:} -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J r -F galverex.apk
javac -d classes $(find r -name R.java)
