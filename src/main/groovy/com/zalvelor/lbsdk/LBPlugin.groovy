/*
 * Registers one MyTransform on the Android app extension. For each output of each application
 * variant, it adds an LBManifestTask that shares that transform and runs between manifest and
 * resource processing. The manifest path comes from processManifest properties, either as a single
 * output file or as an output directory. During configuration it also deletes that manifest and a
 * nearby 'transforms' directory.
 */
package com.zalvelor.lbsdk

import com.android.build.gradle.AppExtension
import org.apache.commons.io.FileUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

class LBPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        Log.i("apply")

        def app = project.extensions.findByType(AppExtension)
        def lbtr = new MyTransform(project)
        app.registerTransform(lbtr)
        app.applicationVariants.all { variant ->
            variant.outputs.each { output ->
                def manifest = null
                // Uses manifestOutputFile directly when processManifest exposes it; otherwise
                // builds the path from manifestOutputDirectory plus the output's dirName.
                if (output.processManifest.properties.containsKey("manifestOutputFile")) {
                    manifest = output.processManifest.properties.get('manifestOutputFile')
                } else {
                    def outputDir = output.processManifest.properties.get('manifestOutputDirectory')

                    String dirName = ''
                    if (output.properties.containsKey('dirName')) {
                        dirName = output.properties.get('dirName')
                        // A trailing slash is added so that, for example, dirName 'debug' gives
                        // 'debug/AndroidManifest.xml'.
                        if (dirName != null && !dirName.endsWith('/')) {
                            dirName += '/'
                        }
                    }

                    Log.i("manifestOutputDirectory class=${outputDir.class.name}, value=${outputDir}")
                    if (outputDir instanceof File) {
                        manifest = new File(outputDir, dirName + 'AndroidManifest.xml')
                    } else {
                        // A directory value that is not a File is resolved through its orNull
                        // property and converted to a path string.
                        File file = new File(outputDir.properties.get('orNull').toString())
                        manifest = new File(file, dirName + "AndroidManifest.xml")
                    }
                }

                if (manifest == null) {
                    Log.i("search manifest path fail!!!")
                    // Returning from the closure only skips this output; the remaining outputs are
                    // still processed.
                    return null
                }

                def variantName = output.name.capitalize()
                LBManifestTask manifestTask = project.tasks.create("lebianProcess${variantName}Manifest", LBManifestTask)
                manifestTask.manifestPath = manifest.absolutePath
                manifestTask.transform = lbtr
                // mustRunAfter only sets the order; the processResources dependency is what pulls
                // the task into the build.
                manifestTask.mustRunAfter output.processManifest
                output.processResources.dependsOn manifestTask

                Log.i("delete ${manifest}")
                manifest.delete()

                File tmp = new File(manifest.absolutePath)
                // The check is case-sensitive, so a path whose only match is 'AndroidManifest.xml'
                // is rejected here.
                if (!tmp.getAbsolutePath().contains('manifest')) {
                    Log.i("manifest not found ")
                    return null
                }

                // walk up at least once, to the nearest ancestor whose name contains 'manifest'
                tmp = tmp.getParentFile()
                while (!tmp.getName().contains('manifest')) {
                    tmp = tmp.getParentFile()
                }

                // clear the sibling 'transforms' directory of that ancestor
                File trans = new File(tmp.getParent(), 'transforms')
                if (trans.exists()) {
                    Log.i("clear ${trans}")
                    try {
                        FileUtils.deleteDirectory(trans)
                    } catch (Exception e) {
                        Log.i(e.message)
                    }
                }

            }
        }
    }
}
