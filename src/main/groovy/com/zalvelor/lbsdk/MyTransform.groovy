/*
 * Copies every class directory and jar of the full project to the transform outputs unchanged,
 * while noting which output holds the app's own application class and which jar holds
 * LBApplication. When appName names a different class and that jar was found, the jar is unpacked
 * into a class directory and deleted, and modifySuper uses Javassist to make LBApplication extend
 * the app's class. If appName is empty or equals LBApplication, the output is a plain copy.
 */
package com.zalvelor.lbsdk

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.pipeline.TransformManager

import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.expr.ExprEditor
import javassist.expr.MethodCall

import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.FileUtils
import org.gradle.api.Project

public class MyTransform extends Transform {

    Project project
    /**
     * Dotted class name; replacing dots with slashes gives its jar entry, e.g.
     * com/excelliance/open/LBApplication.class.
     */
    def LBApplication = "com.excelliance.open.LBApplication"
    def appName

    public MyTransform(Project project) {
        this.project = project
    }

    @Override
    String getName() {
        return "lbtrans"
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        // With false, every run receives all inputs and must rewrite all outputs, which the copy
        // loops below do.
        return false
    }

    @Override
    void transform(Context context, Collection<TransformInput> inputs,
                   Collection<TransformInput> referencedInputs, TransformOutputProvider outputProvider, boolean isIncremental)
            throws IOException, TransformException, InterruptedException {
        // the superclass of LBApplication is only replaced for a custom application class
        def replaceSuper = false
        if (appName && appName != LBApplication) {
            replaceSuper = true
        }
        File defApp
        File lbApp
        File extractRoot
        inputs.each { TransformInput input ->
            /**对目录进行遍历*/
            input.directoryInputs.each { DirectoryInput directoryInput ->
                if (replaceSuper && new File(directoryInput.file,
                        appName.toString().replace(".", File.separator) + ".class").exists()) {
                    defApp = directoryInput.file
                }
                /**拿到output目录*/
                def dest = outputProvider.getContentLocation(directoryInput.name,
                        directoryInput.contentTypes, directoryInput.scopes, Format.DIRECTORY)
                // Keeps the last directory output seen, which is where the LBApplication jar is
                // unpacked later.
                extractRoot = dest
                // 将input的目录复制到output指定目录
                FileUtils.copyDirectory(directoryInput.file, dest)
            }
            /**对jar包进行遍历*/
            input.jarInputs.each { JarInput jarInput ->
                /**jar重命名，以防重名*/
                def md5Name = DigestUtils.md5Hex(jarInput.file.getAbsolutePath())
                /**生成输出路径*/
                def dest = outputProvider.getContentLocation(md5Name, jarInput.contentTypes,
                        jarInput.scopes, Format.JAR)
                /**将输入内容复制到输出**/
                FileUtils.copyFile(jarInput.file, dest)
                if (dest.exists()) {
                    // The LBApplication check runs first, so a jar holding both classes is
                    // recorded only as lbApp.
                    if (JarZipUtil.containsEntry(dest, LBApplication.replace(".", "/")
                            + ".class")) {
                        lbApp = dest
                    } else if (replaceSuper && JarZipUtil.containsEntry(dest, appName.toString().replace(".", "/")
                            + ".class")) {
                        defApp = dest
                    }
                }
            }
        }
        Log.i("def=${defApp}, lb=${lbApp}, extractRoot=${extractRoot}")
        if (replaceSuper && lbApp) {
            // With no directory input at all, a new directory output is requested so the unpacked
            // classes still have a place in the output.
            if (extractRoot == null) {
                extractRoot = outputProvider.getContentLocation("lebian",
                        TransformManager.CONTENT_CLASS,
                        TransformManager.SCOPE_FULL_PROJECT, Format.DIRECTORY)
                Log.i("extractRoot = ${extractRoot}")
            }
            JarZipUtil.unzipJar(lbApp.absolutePath, extractRoot.absolutePath)
            // Removing the copied jar keeps the unmodified LBApplication out of the output; only
            // the rewritten class in extractRoot remains.
            lbApp.delete()
            // An app class that came in the LBApplication jar is now unpacked in extractRoot; one in
            // no input can only come from the boot classpath.
            modifySuper(lbApp.parent, (defApp ?: extractRoot).absolutePath, extractRoot.absolutePath, appName.toString())
        }
    }

    /**
     * workDir is the folder of the deleted jar, superPath the directory or jar holding superName
     * (extractRoot if no other input does), and targetPath the directory that holds the unpacked
     * LBApplication and receives the rewritten class file.
     */
    void modifySuper(String workDir, String superPath, String targetPath, String superName) {
        ClassPool pool = ClassPool.default

        List currentCP = new ArrayList()
        project.android.bootClasspath.each {
            // appendClassPath returns the handle that removeClassPath needs, so each one is kept
            // for cleanup of the shared default pool.
            currentCP += pool.appendClassPath(it.absolutePath)
        }
        // If the jar's folder name is a number, every sibling folder is added as a wildcard path
        // so jars in neighbouring numbered folders also resolve; otherwise only the jars in
        // workDir are added.
        if (new File(workDir).name.isNumber()) {
            new File(workDir).parentFile.listFiles().each { it ->
                if (it.isDirectory()) {
                    currentCP += pool.appendClassPath(it.absolutePath + File.separator + '*')
                }
            }
        } else {
            currentCP += pool.appendClassPath(workDir + File.separator + '*')
        }
        def targetCP = pool.appendClassPath(targetPath)
        CtClass c = pool.getCtClass(LBApplication)
        // The shared default pool may hold this class frozen from an earlier write; defrosting
        // lets setSuperclass and instrument change it.
        if (c.isFrozen()) c.defrost()
        def superCP = pool.appendClassPath(superPath)
        pool.importPackage(superName)
        c.setSuperclass(pool.get(superName))
        c.getDeclaredMethods().each { CtMethod cm ->
            // redirect calls to android.app.Application's same-named method to the new superclass
            cm.instrument(new ExprEditor() {
                @Override
                void edit(MethodCall m)
                        throws CannotCompileException {
                    // Only calls to an Application method named like the enclosing method are
                    // rewritten, e.g. Application.onCreate() inside onCreate becomes
                    // super.onCreate(), now resolved against the new superclass.
                    if (m.className == "android.app.Application" && m.methodName == cm.name) {
                        // A descriptor ending in V means a void return, so there is no $_ result
                        // to assign; $$ forwards the original arguments.
                        if (m.signature.endsWith("V")) {
                            m.replace("{super.${m.methodName}(\$\$);}")
                        } else {
                            m.replace("{\$_ = super.${m.methodName}(\$\$);}")
                        }
                    }
                }
            })
        }
        // Overwrites the unpacked LBApplication.class in targetPath with the edited class.
        c.writeFile(targetPath)
        // Detaching drops the class from the pool so a later run loads it fresh instead of reusing
        // this edited copy.
        c.detach()
        // Removing every added path keeps the default pool from gathering classpath entries across
        // runs.
        currentCP.each {
            pool.removeClassPath(it)
        }
        pool.removeClassPath(superCP)
        pool.removeClassPath(targetCP)
    }
}
