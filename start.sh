#!/usr/bin/env bash
# Builds the plug-in, lays out an Equinox runtime under target/runtime from the Maven dependencies
# (wrapping the jars that are not bundles), writes its configuration and starts the application.
set -euo pipefail
cd "$(dirname "$0")"

mvn -B -q package -DskipTests
runtime=target/runtime
plugins=$runtime/plugins
rm -rf "$runtime"
mkdir -p "$plugins" "$runtime/configuration" "$runtime/deps"
mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$runtime/deps"
mvn -B -q dependency:copy -Dartifact=biz.aQute.bnd:biz.aQute.bnd:7.0.0 -DoutputDirectory="$runtime"
cp target/com.raltetor.svassist.application-*.jar "$plugins/"

# wrap JAR SYMBOLIC-NAME: turns a plain jar into a bundle whose imports are all optional
wrap() {
	local version
	version=$(basename "$1" .jar | sed 's/.*-\([0-9][0-9.]*\)$/\1/')
	printf 'Export-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' "$version" >"$runtime/wrap.bnd"
	java -jar "$runtime"/biz.aQute.bnd-*.jar wrap -b "$2" -v "$version" -p "$runtime/wrap.bnd" \
		-o "$plugins/$2_$version.jar" "$1"
}

for jar in "$runtime"/deps/*.jar; do
	case $(basename "$jar") in
	org.eclipse.osgi-*) cp "$jar" "$plugins/$(basename "$jar" .jar | sed 's/-/_/').jar" ;;
	org.eclipse.equinox.launcher-*) cp "$jar" "$plugins/org.eclipse.equinox.launcher.jar" ;;
	batik-shared-resources-*) ;;
	batik-*) wrap "$jar" "org.apache.$(basename "$jar" | sed 's/-\([a-z0-9]*\)-.*/.\1/')" ;;
	xmlgraphics-commons-*) wrap "$jar" org.apache.xmlgraphics ;;
	commons-logging-*) wrap "$jar" org.apache.commons.logging ;;
	commons-jxpath-*) wrap "$jar" org.apache.commons.jxpath ;;
	xml-apis-ext-*) wrap "$jar" org.w3c.css.sac ;;
	*) cp "$jar" "$plugins/" ;;
	esac
done

bundles=$(cd "$plugins" && ls *.jar | grep -v -e '^org\.eclipse\.osgi_' -e '^org\.eclipse\.equinox\.launcher\.jar$' \
	| sed -e 's/^org\.apache\.felix\.scr-.*/&@2:start/' -e 's/^org\.eclipse\.core\.runtime-.*/&@start/' | paste -sd, -)
cat >"$runtime/configuration/config.ini" <<EOF
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=com.raltetor.svassist.application.application
EOF

launch=(java -jar "$plugins/org.eclipse.equinox.launcher.jar" -configuration "$runtime/configuration"
	-data target/workspace -consoleLog)
if [ -z "${DISPLAY:-}" ]; then
	launch=(xvfb-run -a "${launch[@]}")
fi
exec "${launch[@]}"
