/*
 * Stand-in for the archive engine: JNI helpers reading LibCmdData and calling BackgroundAPI.
 */
#include "engine.h"
#include <stdlib.h>
#include <string.h>

static jfieldID fid(Cmd *c, const char *field, const char *sig)
{
  jclass cls = (*c->env)->GetObjectClass(c->env, c->data);
  jfieldID id = (*c->env)->GetFieldID(c->env, cls, field, sig);
  (*c->env)->DeleteLocalRef(c->env, cls);
  return id;
}

static char *utf8_of(JNIEnv *env, jstring s)
{
  if (s == NULL)
    return NULL;
  jclass strCls = (*env)->FindClass(env, "java/lang/String");
  jmethodID getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
  jstring cs = (*env)->NewStringUTF(env, "UTF-8");
  jbyteArray bytes = (*env)->CallObjectMethod(env, s, getBytes, cs);
  jsize n = (*env)->GetArrayLength(env, bytes);
  char *out = malloc(n + 1);
  (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)out);
  out[n] = 0;
  (*env)->DeleteLocalRef(env, bytes);
  (*env)->DeleteLocalRef(env, cs);
  (*env)->DeleteLocalRef(env, strCls);
  return out;
}

jstring jstr(JNIEnv *env, const char *utf8)
{
  if (utf8 == NULL)
    return NULL;
  jsize n = strlen(utf8);
  jbyteArray bytes = (*env)->NewByteArray(env, n);
  (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)utf8);
  jclass strCls = (*env)->FindClass(env, "java/lang/String");
  jmethodID ctor = (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V");
  jstring cs = (*env)->NewStringUTF(env, "UTF-8");
  jstring s = (*env)->NewObject(env, strCls, ctor, bytes, cs);
  (*env)->DeleteLocalRef(env, bytes);
  (*env)->DeleteLocalRef(env, cs);
  (*env)->DeleteLocalRef(env, strCls);
  return s;
}

char *get_str(Cmd *c, const char *field)
{
  jstring s = (*c->env)->GetObjectField(c->env, c->data, fid(c, field, "Ljava/lang/String;"));
  char *r = utf8_of(c->env, s);
  if (s)
    (*c->env)->DeleteLocalRef(c->env, s);
  return r;
}

int get_int(Cmd *c, const char *field) { return (*c->env)->GetIntField(c->env, c->data, fid(c, field, "I")); }
jlong get_long(Cmd *c, const char *field) { return (*c->env)->GetLongField(c->env, c->data, fid(c, field, "J")); }
int get_bool(Cmd *c, const char *field) { return (*c->env)->GetBooleanField(c->env, c->data, fid(c, field, "Z")); }
void set_int(Cmd *c, const char *field, int v) { (*c->env)->SetIntField(c->env, c->data, fid(c, field, "I"), v); }
void set_bool(Cmd *c, const char *field, int v) { (*c->env)->SetBooleanField(c->env, c->data, fid(c, field, "Z"), v); }

void cmd_init(Cmd *c, JNIEnv *env, jobject data)
{
  memset(c, 0, sizeof(*c));
  c->env = env;
  c->data = data;
  c->api = (*env)->GetObjectField(env, data, fid(c, "api", "Lcom/ralnevex/rar/BackgroundAPI;"));
  c->arcName = get_str(c, "arcName");
  c->arcPath = get_str(c, "arcPath");
  c->destPath = get_str(c, "destPath");
  c->command = get_str(c, "command");
  jobjectArray names = (*env)->GetObjectField(env, data, fid(c, "fileNames", "[Ljava/lang/String;"));
  c->fileCount = names ? (*env)->GetArrayLength(env, names) : 0;
  c->fileNames = calloc(c->fileCount + 1, sizeof(char *));
  for (int i = 0; i < c->fileCount; i++)
  {
    jstring s = (*env)->GetObjectArrayElement(env, names, i);
    c->fileNames[i] = utf8_of(env, s);
    (*env)->DeleteLocalRef(env, s);
  }
  jcharArray psw = (*env)->GetObjectField(env, data, fid(c, "password", "[C"));
  if (psw != NULL)
  {
    jchar *chars = (*env)->GetCharArrayElements(env, psw, NULL);
    jstring s = (*env)->NewString(env, chars, (*env)->GetArrayLength(env, psw));
    (*env)->ReleaseCharArrayElements(env, psw, chars, JNI_ABORT);
    c->password = utf8_of(env, s);
  }
}

void cmd_free(Cmd *c)
{
  if (c->charToWide)
    (*c->env)->DeleteGlobalRef(c->env, c->charToWide);
  free(c->arcName); free(c->arcPath); free(c->destPath); free(c->command); free(c->curEntry); free(c->rarFiles);
  for (int i = 0; i < c->fileCount; i++)
    free(c->fileNames[i]);
  free(c->fileNames);
  if (c->password)
  {
    memset(c->password, 0, strlen(c->password));
    free(c->password);
  }
}

/* Entry names: UTF-8 where libarchive can convert, else the raw bytes through CharToWide. */
jstring entry_name(Cmd *c, struct archive_entry *e)
{
  const char *utf8 = archive_entry_pathname_utf8(e);
  if (utf8 != NULL)
    return jstr(c->env, utf8);
  const char *raw = archive_entry_pathname(e);
  if (raw == NULL)
    return jstr(c->env, "");
  JNIEnv *env = c->env;
  jclass cls = (*env)->FindClass(env, "com/ralnevex/rar/CharToWide");
  if (c->charToWide == NULL)
  {
    jobject conv = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    c->charToWide = (*env)->NewGlobalRef(env, conv);
    (*env)->DeleteLocalRef(env, conv);
  }
  jsize n = strlen(raw);
  jbyteArray bytes = (*env)->NewByteArray(env, n);
  (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)raw);
  jstring s = (*env)->CallObjectMethod(env, c->charToWide, (*env)->GetMethodID(env, cls, "convert", "([BZ)Ljava/lang/String;"),
                                       bytes, (jboolean)c->oemNames);
  (*env)->DeleteLocalRef(env, bytes);
  (*env)->DeleteLocalRef(env, cls);
  return s;
}

char *entry_name_utf8(Cmd *c, struct archive_entry *e)
{
  jstring s = entry_name(c, e);
  char *r = utf8_of(c->env, s);
  (*c->env)->DeleteLocalRef(c->env, s);
  return r;
}

int rstring(Cmd *c, const char *name)
{
  JNIEnv *env = c->env;
  jclass cls = (*env)->FindClass(env, "com/gpt/winrar/R$string");
  int id = (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "I"));
  (*env)->DeleteLocalRef(env, cls);
  return id;
}

static jmethodID api_method(Cmd *c, const char *name, const char *sig)
{
  jclass cls = (*c->env)->GetObjectClass(c->env, c->api);
  jmethodID m = (*c->env)->GetMethodID(c->env, cls, name, sig);
  (*c->env)->DeleteLocalRef(c->env, cls);
  return m;
}

void api_title(Cmd *c, int command, const char *arcName)
{
  jstring s = jstr(c->env, arcName);
  (*c->env)->CallVoidMethod(c->env, c->api, api_method(c, "startArchiveTitle", "(ILjava/lang/String;)V"), command, s);
  (*c->env)->DeleteLocalRef(c->env, s);
}

/* Returns 0 when the operation was cancelled. */
int api_file(Cmd *c, const char *name, const char *stateName)
{
  jstring s = jstr(c->env, name);
  jboolean go = (*c->env)->CallBooleanMethod(c->env, c->api, api_method(c, "startFileProcess", "(Ljava/lang/String;I)Z"),
                                             s, rstring(c, stateName));
  (*c->env)->DeleteLocalRef(c->env, s);
  if (!go || api_cancelled(c))
    c->cancelled = 1;
  return !c->cancelled;
}

void api_progress(Cmd *c, long long cur, long long total)
{
  (*c->env)->CallVoidMethod(c->env, c->api, api_method(c, "totalProgress", "(JJ)V"), (jlong)cur, (jlong)total);
}

static char *result_str(Cmd *c, jstring r)
{
  char *s = utf8_of(c->env, r);
  if (r)
    (*c->env)->DeleteLocalRef(c->env, r);
  return s ? s : strdup("C");
}

char *api_ask_replace(Cmd *c, const char *name, long long size, long long mtime)
{
  jstring s = jstr(c->env, name);
  jstring r = (*c->env)->CallObjectMethod(c->env, c->api, api_method(c, "askReplace", "(Ljava/lang/String;JJZ)Ljava/lang/String;"),
                                          s, (jlong)size, (jlong)mtime, JNI_FALSE);
  (*c->env)->DeleteLocalRef(c->env, s);
  return result_str(c, r);
}

/* askNextVolume(name) or askCreateVolume(name,size). */
char *api_ask(Cmd *c, const char *method, const char *name, long long size)
{
  jstring s = jstr(c->env, name);
  jstring r;
  if (strcmp(method, "askNextVolume") == 0)
    r = (*c->env)->CallObjectMethod(c->env, c->api, api_method(c, method, "(Ljava/lang/String;)Ljava/lang/String;"), s);
  else
    r = (*c->env)->CallObjectMethod(c->env, c->api, api_method(c, method, "(Ljava/lang/String;J)Ljava/lang/String;"), s, (jlong)size);
  (*c->env)->DeleteLocalRef(c->env, s);
  return result_str(c, r);
}

/* Asks for a password of the given Def.UIPASSWORD_TYPE; returns 0 when cancelled. */
int api_password(Cmd *c, const char *type, const char *name, char *buf, int size)
{
  JNIEnv *env = c->env;
  jclass tcls = (*env)->FindClass(env, "com/ralnevex/rar/Def$UIPASSWORD_TYPE");
  jobject t = (*env)->GetStaticObjectField(env, tcls, (*env)->GetStaticFieldID(env, tcls, type, "Lcom/ralnevex/rar/Def$UIPASSWORD_TYPE;"));
  jcharArray psw = (*env)->NewCharArray(env, 128);
  jstring s = jstr(env, name);
  jboolean ok = (*env)->CallBooleanMethod(env, c->api, api_method(c, "getPassword",
      "(Lcom/ralnevex/rar/Def$UIPASSWORD_TYPE;Ljava/lang/String;[C)Z"), t, s, psw);
  if (ok)
  {
    jchar *chars = (*env)->GetCharArrayElements(env, psw, NULL);
    int n = 0;
    while (n < 128 && chars[n] != 0)
      n++;
    jstring ps = (*env)->NewString(env, chars, n);
    char *u = utf8_of(env, ps);
    snprintf(buf, size, "%s", u);
    memset(u, 0, strlen(u));
    free(u);
    memset(chars, 0, n * sizeof(jchar));
    (*env)->ReleaseCharArrayElements(env, psw, chars, 0);
  }
  (*env)->DeleteLocalRef(env, s);
  (*env)->DeleteLocalRef(env, psw);
  (*env)->DeleteLocalRef(env, tcls);
  return ok;
}

static int msg_code(Cmd *c, const char *code, jobject *item)
{
  JNIEnv *env = c->env;
  jclass cls = (*env)->FindClass(env, "com/ralnevex/rar/Messages");
  *item = (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, code, "Lcom/ralnevex/rar/Messages;"));
  int n = (*env)->CallIntMethod(env, *item, (*env)->GetMethodID(env, cls, "ordinal", "()I"));
  (*env)->DeleteLocalRef(env, cls);
  return n;
}

/* The Messages text of code with up to three string arguments; n gets the code's number. */
static jstring msg_text(Cmd *c, const char *code, const char *a0, const char *a1, const char *a2, int *n)
{
  JNIEnv *env = c->env;
  jobject item;
  *n = msg_code(c, code, &item);
  jclass strCls = (*env)->FindClass(env, "java/lang/String");
  jobjectArray args = (*env)->NewObjectArray(env, 3, strCls, NULL);
  const char *a[3] = {a0, a1, a2};
  for (int i = 0; i < 3; i++)
    (*env)->SetObjectArrayElement(env, args, i, jstr(env, a[i] ? a[i] : ""));
  jintArray nums = (*env)->NewIntArray(env, 3);
  jclass cls = (*env)->GetObjectClass(env, item);
  jstring text = (*env)->CallObjectMethod(env, item, (*env)->GetMethodID(env, cls, "getMsgStr",
      "(I[Ljava/lang/String;[I)Ljava/lang/String;"), *n, args, nums);
  (*env)->DeleteLocalRef(env, args);
  (*env)->DeleteLocalRef(env, nums);
  (*env)->DeleteLocalRef(env, cls);
  (*env)->DeleteLocalRef(env, strCls);
  (*env)->DeleteLocalRef(env, item);
  return text;
}

/* Adds the Messages text of code, with up to three string arguments, to the message list. */
void api_msg(Cmd *c, const char *code, const char *a0, const char *a1, const char *a2)
{
  int n;
  jstring text = msg_text(c, code, a0, a1, a2, &n);
  (*c->env)->CallVoidMethod(c->env, c->api, api_method(c, "addMessage", "(ILjava/lang/String;Z)V"), n, text,
                            (jboolean)(strncmp(code, "UIERROR", 7) == 0));
  (*c->env)->DeleteLocalRef(c->env, text);
}

/* Reports an event, with the Messages text of code for the argument. */
void api_event(Cmd *c, const char *code, const char *arg)
{
  int n;
  jstring text = msg_text(c, code, arg, NULL, NULL, &n);
  (*c->env)->CallVoidMethod(c->env, c->api, api_method(c, "eventMessage", "(ILjava/lang/String;)V"), n, text);
  (*c->env)->DeleteLocalRef(c->env, text);
}

int api_cancelled(Cmd *c)
{
  JNIEnv *env = c->env;
  jclass cls = (*env)->GetObjectClass(env, c->api);
  jobject host = (*env)->GetObjectField(env, c->api, (*env)->GetFieldID(env, cls, "host", "Lcom/ralnevex/rar/BackgroundFragment;"));
  jclass hcls = (*env)->GetObjectClass(env, host);
  int r = (*env)->CallBooleanMethod(env, host, (*env)->GetMethodID(env, hcls, "isCancelled", "()Z"));
  (*env)->DeleteLocalRef(env, hcls);
  (*env)->DeleteLocalRef(env, host);
  (*env)->DeleteLocalRef(env, cls);
  return r;
}

void benchmark_report(Cmd *c, long long processed, long long speed, long long maxSpeed, int error)
{
  (*c->env)->CallVoidMethod(c->env, c->api, api_method(c, "benchmarkProgress", "(JJJZ)V"),
                            (jlong)processed, (jlong)speed, (jlong)maxSpeed, (jboolean)error);
}
