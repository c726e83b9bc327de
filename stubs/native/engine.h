/*
 * Stand-in for the archive engine: shared declarations of libralnevex_rar.so, which implements
 * RarJni's natives by handing on to libarchive, with a store-only RAR writer of its own.
 */
#ifndef ENGINE_H
#define ENGINE_H

#define _GNU_SOURCE

#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <stdint.h>

#define UNKNOWN_SIZE 9223372034707292159LL

/* What a RAR file header records of an entry: its data CRC32, a split file's from its last part. */
typedef struct { uint32_t crc; int hasCrc; const char *hostOS; } RarFile;

/* One command's context: the LibCmdData, its BackgroundAPI and the JNI environment. */
typedef struct
{
  JNIEnv *env;
  jobject data, api;
  char *arcName, *arcPath, *destPath, *command;
  char **fileNames;
  int fileCount;
  char *password;
  int pswAsked;     /* Passwords asked for the current entry. */
  int inData;       /* The passphrase is wanted for entry data, not for headers. */
  char *curEntry;   /* Name of the entry being read. */
  char pswBuf[256];
  int cancelled;
  int oemNames;     /* Raw names in the archive use the OEM code page (ZIP, RAR). */
  jobject charToWide; /* Global reference, made when a name first needs it. */
  RarFile *rarFiles;  /* The entries of the RAR archive open_read opened, in order. */
  int rarFileCount;
} Cmd;

void cmd_init(Cmd *c, JNIEnv *env, jobject data);
void cmd_free(Cmd *c);
char *get_str(Cmd *c, const char *field);
int get_int(Cmd *c, const char *field);
jlong get_long(Cmd *c, const char *field);
int get_bool(Cmd *c, const char *field);
void set_int(Cmd *c, const char *field, int value);
void set_bool(Cmd *c, const char *field, int value);
jstring jstr(JNIEnv *env, const char *utf8);
jstring entry_name(Cmd *c, struct archive_entry *e);
char *entry_name_utf8(Cmd *c, struct archive_entry *e);
int rstring(Cmd *c, const char *name);

/* BackgroundAPI calls. */
void api_title(Cmd *c, int command, const char *arcName);
int api_file(Cmd *c, const char *name, const char *stateName);
void api_progress(Cmd *c, long long cur, long long total);
char *api_ask_replace(Cmd *c, const char *name, long long size, long long mtime);
int api_password(Cmd *c, const char *type, const char *name, char *buf, int size);
char *api_ask(Cmd *c, const char *method, const char *name, long long size);
void api_msg(Cmd *c, const char *code, const char *a0, const char *a1, const char *a2);
void api_event(Cmd *c, const char *code, const char *arg);
int api_cancelled(Cmd *c);
void benchmark_report(Cmd *c, long long processed, long long speed, long long maxSpeed, int error);

/* Reading. */
struct archive *open_read(Cmd *c, const char *arcName);
const char *rel_name(const char *name);
int selected(Cmd *c, const char *name);
int arc_format(struct archive *a);
void report_read_error(Cmd *c, struct archive *a, const char *name, int encrypted);
char *zip_comment(const char *arcName);

uint32_t crc32_update(uint32_t crc, const unsigned char *p, size_t n);

/* RAR writer. */
typedef struct RarWriter RarWriter;
RarWriter *rar_open(Cmd *c, const char *name, int rar4, long long volSize, int volPause);
int rar_add(RarWriter *w, const char *name, int dir, long long mtime, long long size,
            long (*read)(void *ctx, char *buf, long size), void *ctx);
int rar_close(RarWriter *w);

#endif
