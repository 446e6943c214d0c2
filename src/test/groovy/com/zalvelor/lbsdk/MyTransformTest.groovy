/*
 * Tests MyTransform.transform against hand-built transform inputs that hold real class files
 * generated with Javassist. Helpers generate android.app.Application subclasses and place them in
 * jars or a class directory. JarInput, DirectoryInput, TransformInput and TransformOutputProvider
 * are built as maps coerced to those interfaces, and the provider records each requested output
 * name. After a run, rewritten reads LBApplication from a directory output and reports its
 * superclass and onCreate call targets, while jarOutputs reports which known entry each jar output
 * holds. Tests that run more than once assign a fresh root between runs so their outputs stay
 * separate.
 */
package com.zalvelor.lbsdk

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import javassist.ClassPool
import javassist.CtNewMethod
import javassist.expr.ExprEditor
import javassist.expr.MethodCall
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

class MyTransformTest {

    static final String LB = 'com/excelliance/open/LBApplication.class'
    static final String APP = 'a/App.class'
    /**
     * Filesystem location of whatever on the test classpath provides android.app.Application. It
     * is used both as the Javassist class path and as the project's bootClasspath.
     */
    static final String ANDROID = new File(android.app.Application.protectionDomain.codeSource.location.toURI()).path

    /**
     * JUnit builds a new instance for each test method, so each test starts with its own temp
     * directory.
     */
    File root = File.createTempDir()
    /**
     * Names passed to getContentLocation, in call order.
     */
    List<String> asked = []

    /** an android.app.Application subclass whose onCreate calls super.onCreate() */
    static byte[] application(String entry) {
        def pool = new ClassPool(true)
        pool.appendClassPath(ANDROID)
        // For example, 'a/App.class' becomes 'a.App': slashes turn into dots, then Groovy's String
        // minus removes '.class'.
        def c = pool.makeClass(entry.replace('/', '.') - '.class', pool.get('android.app.Application'))
        // The super call compiles to a call on the superclass's onCreate, which is the call target
        // that rewritten later reports.
        c.addMethod(CtNewMethod.make('public void onCreate() { super.onCreate(); }', c))
        c.toBytecode()
    }

    File jar(String... entries) {
        // The name comes from the entry list's hashCode, so the same list under the same root maps
        // to the same file.
        def f = new File(root, "in/${entries.toList().hashCode()}.jar")
        f.parentFile.mkdirs()
        new JarOutputStream(new FileOutputStream(f)).withStream { out ->
            entries.each {
                out.putNextEntry(new ZipEntry(it))
                // Every entry, LB included, gets a direct Application subclass as its body, so
                // LBApplication starts out extending Application.
                out.write(application(it))
            }
        }
        f
    }

    /** appIn: 'dir', 'jar', or 'lb' for the jar that also holds LBApplication */
    def run(String appName, String appIn) {
        def project = ProjectBuilder.builder().build()
        // Gives the project an android property whose only key, bootClasspath, points at ANDROID.
        project.ext.android = [bootClasspath: [new File(ANDROID)]]
        def transform = new MyTransform(project)
        transform.appName = appName
        def dirs = []
        // With 'lb' the app class shares the LBApplication jar; otherwise the LBApplication jar
        // holds LB alone.
        def lbJar = appIn == 'lb' ? jar(LB, APP) : jar(LB)
        // Content types and scopes are null. The output provider ignores them.
        def jars = [[getFile: { lbJar }, getName: { 'lb' }, getContentTypes: { null }, getScopes: { null }] as JarInput]
        if (appIn == 'dir') {
            def d = new File(root, 'in/classes')
            new File(d, 'a').mkdirs()
            new File(d, APP).bytes = application(APP)
            dirs << ([getFile: { d }, getName: { 'classes' }, getContentTypes: { null }, getScopes: { null }] as DirectoryInput)
        } else if (appIn == 'jar') {
            def f = jar(APP)
            jars << ([getFile: { f }, getName: { 'app' }, getContentTypes: { null }, getScopes: { null }] as JarInput)
        }
        def input = [getDirectoryInputs: { dirs }, getJarInputs: { jars }] as TransformInput
        // Directory outputs go to out/dir/<name> and jar outputs to out/jar/<name>.jar, the paths
        // that rewritten and jarOutputs read.
        def output = [getContentLocation: { String name, types, scopes, Format format ->
            asked << name
            new File(root, format == Format.DIRECTORY ? "out/dir/$name" : "out/jar/${name}.jar")
        }] as TransformOutputProvider
        // Null context, one input, no referenced inputs, non-incremental.
        transform.transform(null, [input], [], output, false)
    }

    /** the superclass of the rewritten LBApplication and the class its onCreate calls onCreate on */
    static List<String> rewritten(File dir) {
        def c = new ClassPool(true).makeClass(new FileInputStream(new File(dir, LB)))
        def called = []
        c.getDeclaredMethod('onCreate').instrument(new ExprEditor() {
            // Records the class named by each method call in onCreate. For super.onCreate() that
            // is the class whose onCreate is invoked.
            void edit(MethodCall m) { called << m.className }
        })
        // For example, ['a.App', 'a.App'] means LBApplication extends a.App and its onCreate calls
        // a.App's onCreate.
        [c.classFile.superclass, *called]
    }

    List<String> jarOutputs() {
        // For each jar output, gives the first of LB or APP that it contains, or null if it
        // contains neither.
        new File(root, 'out/jar').listFiles().findAll { it.name.endsWith('.jar') }.collect { f ->
            [LB, APP].find { JarZipUtil.containsEntry(f, it) }
        }
    }

    @Test
    void lbApplicationExtendsTheAppClass() {
        run('a.App', 'dir')
        def dir = new File(root, 'out/dir/classes')
        assert new File(dir, APP).exists()
        assert rewritten(dir) == ['a.App', 'a.App']
        // The LBApplication jar produced no jar output here.
        assert jarOutputs() == []
    }

    @Test
    void branches() {
        // appName empty or equal to LBApplication: a plain copy
        ['', 'com.excelliance.open.LBApplication'].each {
            run(it, 'dir')
            assert !new File(root, "out/dir/classes/$LB").exists()
            // The LBApplication jar is passed through untouched as a jar output.
            assert jarOutputs() == [LB]
            root = File.createTempDir()
        }
        // no directory input, app class in a jar: unpacked into the 'lebian' directory output
        run('a.App', 'jar')
        assert 'lebian' in asked
        assert rewritten(new File(root, 'out/dir/lebian')) == ['a.App', 'a.App']
        // Only the separate app jar comes out as a jar; the LBApplication jar does not.
        assert jarOutputs() == [APP]
        // app class in the LBApplication jar: both unpacked, LBApplication extends it
        root = File.createTempDir()
        run('a.App', 'lb')
        assert rewritten(new File(root, 'out/dir/lebian')) == ['a.App', 'a.App']
        assert new File(root, "out/dir/lebian/$APP").exists()
        // Both classes went to the lebian directory, so no jar output remains.
        assert jarOutputs() == []
    }
}
