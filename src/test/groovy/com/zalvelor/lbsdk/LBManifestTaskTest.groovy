/*
 * Tests that the manifest task's updateManifest, run on a manifest file in a fresh Gradle test
 * project, rewrites the application element's android:name. The run helper writes the XML, wires a
 * task to that file and to a new MyTransform, runs the update, and returns the resulting text with
 * the transform. Each test then checks both the rewritten file and the names the task recorded on
 * the transform.
 */
package com.zalvelor.lbsdk

import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

class LBManifestTaskTest {

    /**
     * Interpolated into every test manifest so the android: prefix used by the attributes is
     * bound.
     */
    static final String NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'

    def run(String xml) {
        def project = ProjectBuilder.builder().build()
        def file = new File(project.projectDir, 'AndroidManifest.xml')
        file.text = xml
        LBManifestTask task = project.tasks.create('lebianProcessManifest', LBManifestTask)
        task.manifestPath = file.absolutePath
        task.transform = new MyTransform(project)
        task.updateManifest()
        // A two-element list, which callers split with def (text, transform).
        [file.text, task.transform]
    }

    @Test
    void swapsApplicationForMetaDataClass() {
        def (text, transform) = run("""<manifest $NS package="a"><application android:name="a.App">
            <meta-data android:name="LEBIAN_APPLICATION" android:value="x.Lb"/></application></manifest>""")
        def app = new XmlSlurper().parseText(text).application
        assert app.'@android:name'.text() == 'x.Lb'
        assert transform.appName == 'a.App'
        assert transform.LBApplication == 'x.Lb'
    }

    @Test
    void branches() {
        // no application element: the file stays as it was
        def xml = "<manifest $NS package=\"a\"><uses-sdk/></manifest>"
        // Whole-string equality shows that updateManifest leaves the file text unchanged when
        // there is no application element.
        assert run(xml)[0] == xml
        // no matching meta-data: the transform's current LBApplication value is written
        def (text, transform) = run("""<manifest $NS package="a"><application android:name="a.App">
            <meta-data android:name="OTHER" android:value="x.Other"/></application></manifest>""")
        // With no LEBIAN_APPLICATION meta-data, the name written is the transform's own
        // LBApplication value, while appName still records the original a.App.
        assert new XmlSlurper().parseText(text).application.'@android:name'.text() ==
                'com.excelliance.open.LBApplication'
        assert transform.appName == 'a.App'
    }
}
