#!/usr/bin/env bash
# Bouwstap (generate-sources): pakt de AAR's uit, linkt hun resources met die van de app via
# Debian's aapt2 tot target/app.apk (ids vastgepind op R.java), maakt de R-klassen van de
# bibliotheken, de configuratie waarmee Robolectric de apk vindt, en het testcertificaat
# voor localhost.
set -euo pipefail
t=$PWD/target
rm -rf "$t/x" "$t/r" && mkdir -p "$t/x/flat" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"

# Framework-resources: resources.arsc en manifest van android-all 14, ongecomprimeerd.
mkdir "$t/x/fw" && (cd "$t/x/fw" && jar xf "$t/aar/framework.jar" resources.arsc AndroidManifest.xml && jar cfM0 ../framework.apk .)

packages=()
for aar in "$t"/aar/main/*/*.aar "$t"/aar/test/*/*.aar; do
    d=$t/x/$(basename "$aar" .aar)
    mkdir "$d" && (cd "$d" && jar xf "$aar")
    dest=$t/classes
    [[ $aar == "$t/aar/test/"* ]] && dest=$t/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$dest" && jar xf "$j")
    done
    [[ $aar == "$t/aar/test/"* ]] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        aapt2 compile --dir "$d/res" -o "$t/x/flat/$(basename "$d").zip"
    fi
done
aapt2 compile --dir src/main/res -o "$t/x/app.zip"

# De ids van R.java vastpinnen (style AppTheme_Scan is de resource style/AppTheme.Scan).
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name)
                           printf "nl.callario.login:%s/%s = 0x%08x\n", type, name, $6 }' \
    src/main/java/nl/callario/login/R.java > "$t/x/stable-ids.txt"

echo "$t"/x/flat/*.zip > "$t/x/libs.txt"
aapt2 link -o "$t/app.apk" --manifest src/main/AndroidManifest.xml -I "$t/x/framework.apk" \
    --auto-add-overlay --stable-ids "$t/x/stable-ids.txt" --java "$t/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -R @"$t/x/libs.txt" -R "$t/x/app.zip"
# R.java van de app zelf staat al in src/main/java.
rm "$t/r/nl/callario/login/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_custom_package=nl.callario.login
PROPS

# Zelfondertekend certificaat voor de TBLiD-vervanger op localhost; de test-JVM vertrouwt het.
rm -f "$t/localhost.p12"
keytool -genkeypair -alias localhost -keyalg EC -groupname secp256r1 -dname CN=localhost \
    -ext san=dns:localhost -validity 30 -keystore "$t/localhost.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit 2>/dev/null
