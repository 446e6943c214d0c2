/*
 * Rewrites an Android manifest in place so its application element names a replacement application
 * class, recording the original class name on the shared transform object. The replacement comes
 * from a LEBIAN_APPLICATION meta-data entry, read before the swap. If the manifest has no
 * application element, nothing is written.
 */
package com.zalvelor.lbsdk

import groovy.xml.Namespace
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class LBManifestTask extends DefaultTask {
    String manifestPath
    def transform

    @TaskAction
    def updateManifest() {
        def androidNS = new Namespace("http://schemas.android.com/apk/res/android","android")
        def manifestFile = new InputStreamReader(new FileInputStream(manifestPath), "utf-8")
        def manifest = new XmlParser().parse(manifestFile)
        def application = manifest.application[0]

        if(application) {
            manifest.application.'meta-data'.each {
                // If several entries match, the last one wins.
                if(it.attribute(androidNS.name) == "LEBIAN_APPLICATION") {
                    transform.LBApplication = it.attribute(androidNS.value)
                    Log.i("LEBIAN_APPLICATION=$transform.LBApplication")
                }
            }

            // keep the original application class name and swap in the LEBIAN application class
            transform.appName =  application.attribute(androidNS.name)
            Log.i("processing $manifestPath, appName=$transform.appName")
            // If no meta-data matched, this writes whatever value transform.LBApplication already
            // held.
            application.attributes().put(androidNS.name, transform.LBApplication)

            // parse already read the whole file, so rewriting the same path is fine before the
            // reader closes.
            def writer = new PrintWriter(manifestPath, "utf-8")
            def printer = new XmlNodePrinter(writer)
            printer.preserveWhitespace = true
            printer.print(manifest)

            writer.flush()
            writer.close()
        }
        manifestFile.close()
    }
}
