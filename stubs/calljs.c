/*
 * STAND-IN for the browser's JavaScript bridge behind the applet's native zzz.callJS: it runs no
 * script, it prints it on System.out ("callJS: <script>") and returns null.
 * Built by pom.xml (exec-maven-plugin, into target/libcalljs.so):
 * gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_mypack_zzz_callJS(JNIEnv *env, jclass cls, jstring script)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jclass stream = (*env)->GetObjectClass(env, out);
	jstring prefix = (*env)->NewStringUTF(env, "callJS: ");
	jmethodID print = (*env)->GetMethodID(env, stream, "print", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, print, prefix);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), script);
	return NULL;
}
