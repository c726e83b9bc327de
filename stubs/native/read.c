/*
 * Stand-in for the archive engine: listing, extraction, testing and comments through libarchive.
 */
#include "engine.h"
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define LIBARCOPEN_BADARC 1
#define LIBARCOPEN_OPENERROR 2
enum { GET_SUCCESS, GET_END, GET_CANCEL, GET_BROKEN, GET_UNEXPEOF };

/* Asks for the password of encrypted headers or entry data. A second request for the same
   entry means the previous password was wrong. */
static const char *passphrase(struct archive *a, void *data)
{
  Cmd *c = data;
  if (c->cancelled || c->pswAsked >= 4)
    return NULL;
  const char *name = c->inData && c->curEntry ? c->curEntry : c->arcName;
  if (c->pswAsked++ > 0)
    api_msg(c, "UIERROR_BADPSW", name, NULL, NULL);
  else if (c->password && *c->password)
    return c->password;
  if (!api_password(c, c->inData ? "UIPASSWORD_FILE" : "UIPASSWORD_ARCHIVE", c->inData ? name : c->arcName,
                    c->pswBuf, sizeof(c->pswBuf)))
    return NULL;
  return c->pswBuf;
}

/* For "x.part1.rar" the names of the volumes that exist, in order; else just the name. */
static char **volume_names(const char *name)
{
  char **names = calloc(2, sizeof(char *));
  names[0] = strdup(name);
  const char *p = strstr(name, ".part");
  int first;
  char tail[16];
  if (p == NULL || sscanf(p, ".part%d%15s", &first, tail) != 2 || strcmp(tail, ".rar") != 0)
    return names;
  int digits = (int)(strstr(p + 5, ".rar") - (p + 5));
  for (int n = 1, vol = first + 1;; n++, vol++)
  {
    char next[4096];
    snprintf(next, sizeof(next), "%.*s.part%0*d.rar", (int)(p - name), name, digits, vol);
    if (access(next, R_OK) != 0)
      break;
    names = realloc(names, (n + 2) * sizeof(char *));
    names[n] = strdup(next);
    names[n + 1] = NULL;
  }
  return names;
}

static long long volumes_size(const char *name)
{
  char **names = volume_names(name);
  long long total = 0;
  struct stat st;
  for (int i = 0; names[i]; i++)
  {
    if (stat(names[i], &st) == 0)
      total += st.st_size;
    free(names[i]);
  }
  free(names);
  return total;
}

/* Whether the RAR volume ends with an end of archive header that announces a next volume. */
static int more_volumes(const char *name)
{
  unsigned char b[8];
  FILE *f = fopen(name, "rb");
  if (f == NULL || fseek(f, -8, SEEK_END) != 0 || fread(b, 1, 8, f) != 8)
  {
    if (f)
      fclose(f);
    return 0;
  }
  fclose(f);
  if (b[4] == 3 && b[5] == 5 && b[6] == 0)
    return b[7] & 1;
  return b[3] == 0x7b && (b[4] & 1);
}

/* A RAR 5 variable-length integer at *p, which moves past it. */
static uint64_t read_vint(const unsigned char **p, const unsigned char *end)
{
  uint64_t v = 0;
  for (int shift = 0; *p < end && shift < 64; shift += 7)
  {
    unsigned char b = *(*p)++;
    v |= (uint64_t)(b & 0x7f) << shift;
    if (!(b & 0x80))
      break;
  }
  return v;
}

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

/* One file header: a new entry, or the next part of the last one, whose CRC32 then replaces its own. */
static void rar_file(Cmd *c, int before, int hasCrc, uint32_t crc, const char *hostOS)
{
  if (!before || c->rarFileCount == 0)
    c->rarFiles = realloc(c->rarFiles, ++c->rarFileCount * sizeof(RarFile));
  RarFile *r = &c->rarFiles[c->rarFileCount - 1];
  r->crc = crc;
  r->hasCrc = hasCrc;
  r->hostOS = hostOS;
}

/* Reads the file headers of RAR 5 and RAR 4 volumes into c->rarFiles, up to encrypted headers. */
static void rar_headers(Cmd *c, char **names)
{
  static const char *os5[] = {"Windows", "Unix"}, *os4[] = {"MS DOS", "OS/2", "Windows", "Unix", "Mac OS", "BeOS"};
  free(c->rarFiles);
  c->rarFiles = NULL;
  c->rarFileCount = 0;
  for (int v = 0; names[v]; v++)
  {
    FILE *f = fopen(names[v], "rb");
    unsigned char b[40] = {0}, *h = NULL;
    int rar5 = f && fread(b, 1, 8, f) == 8 && memcmp(b, "Rar!\x1a\x07\x01\x00", 8) == 0;
    int rar4 = f && !rar5 && memcmp(b, "Rar!\x1a\x07\x00", 7) == 0 && fseek(f, 7, SEEK_SET) == 0;
    for (int stop = !rar5 && !rar4; !stop;)
    {
      long pos = ftell(f);
      memset(b, 0, sizeof(b));
      if (rar5)
      {
        const unsigned char *p = b + 4, *end;
        stop = fread(b, 1, 7, f) < 7;
        uint64_t size = read_vint(&p, b + 7);
        long start = pos + (p - b);
        if (stop || size == 0 || size > (1 << 21) || (h = realloc(h, size)) == NULL || fseek(f, start, SEEK_SET) != 0 ||
            fread(h, 1, size, f) != size)
          break;
        p = h;
        end = h + size;
        int type = read_vint(&p, end), flags = read_vint(&p, end);
        if (flags & 1)
          read_vint(&p, end);
        uint64_t data = flags & 2 ? read_vint(&p, end) : 0;
        if (type == 2)
        {
          int fileFlags = read_vint(&p, end);
          read_vint(&p, end);
          read_vint(&p, end);
          p += fileFlags & 2 ? 4 : 0;
          uint32_t crc = fileFlags & 4 && p + 4 <= end ? le32(p) : 0;
          p += fileFlags & 4 ? 4 : 0;
          read_vint(&p, end);
          uint64_t os = read_vint(&p, end);
          rar_file(c, flags & 8, fileFlags & 4, crc, os < 2 ? os5[os] : "");
        }
        stop = type == 4 || type == 5 || fseek(f, start + size + data, SEEK_SET) != 0;
      }
      else
      {
        stop = fread(b, 1, 7, f) != 7;
        int type = b[2], flags = b[3] | b[4] << 8, size = b[5] | b[6] << 8;
        if (stop || size < 7 || fseek(f, pos, SEEK_SET) != 0 || fread(b, 1, size < 40 ? size : 40, f) == 0 ||
            type == 0x7b || (type == 0x73 && (flags & 0x80)))
          break;
        uint64_t data = flags & 0x8000 ? le32(b + 7) : 0;
        if ((type == 0x74 || type == 0x7a) && (flags & 0x100))
          data |= (uint64_t)le32(b + 32) << 32;
        if (type == 0x74)
          rar_file(c, flags & 1, 1, le32(b + 16), b[15] < 6 ? os4[b[15]] : "");
        stop = fseek(f, pos + size + data, SEEK_SET) != 0;
      }
    }
    free(h);
    if (f)
      fclose(f);
  }
}

struct archive *open_read(Cmd *c, const char *arcName)
{
  struct archive *a = archive_read_new();
  archive_read_support_filter_all(a);
  archive_read_support_format_all(a);
  archive_read_set_passphrase_callback(a, c, passphrase);
  char **names = volume_names(arcName);
  int n = 0;
  while (names[n])
    n++;
  /* A volume set whose last volume announces another one asks where that one is, unless it
     lies beside the first. */
  const char *p = strstr(arcName, ".part");
  int first = p ? atoi(p + 5) : 0, digits = p && strstr(p + 5, ".rar") ? (int)(strstr(p + 5, ".rar") - (p + 5)) : 0;
  while (digits > 0 && more_volumes(names[n - 1]))
  {
    char next[4096];
    snprintf(next, sizeof(next), "%.*s.part%0*d.rar", (int)(p - arcName), arcName, digits, first + n);
    char *path = access(next, R_OK) == 0 ? strdup(next) : NULL;
    if (path == NULL)
    {
      char *ans = api_ask(c, "askNextVolume", next, 0);
      if (ans[0] == 'Y' && access(ans + 1, R_OK) == 0)
        path = strdup(ans + 1);
      else
        api_msg(c, "UIERROR_MISSINGVOL", ans[0] == 'Y' ? ans + 1 : next, NULL, NULL);
      free(ans);
      if (path == NULL)
        break;
    }
    names = realloc(names, (n + 2) * sizeof(char *));
    names[n++] = path;
    names[n] = NULL;
  }
  rar_headers(c, names);
  int r = archive_read_open_filenames(a, (const char **)names, 65536);
  for (int i = 0; names[i]; i++)
    free(names[i]);
  free(names);
  if (r != ARCHIVE_OK)
  {
    archive_read_free(a);
    return NULL;
  }
  return a;
}

/* 0 RAR, 1 ZIP, 2 7z, 3 tar, 4 the other formats. */
int arc_format(struct archive *a)
{
  switch (archive_format(a) & ARCHIVE_FORMAT_BASE_MASK)
  {
    case ARCHIVE_FORMAT_RAR: case ARCHIVE_FORMAT_RAR_V5: return 0;
    case ARCHIVE_FORMAT_ZIP: return 1;
    case ARCHIVE_FORMAT_7ZIP: return 2;
    case ARCHIVE_FORMAT_TAR: return 3;
  }
  return 4;
}

/* An entry name without "./" or "/" in front and without a trailing '/'. */
const char *rel_name(const char *name)
{
  while (name[0] == '/' || (name[0] == '.' && name[1] == '/'))
    name += name[0] == '/' ? 1 : 2;
  return name;
}

static char *clean_name(Cmd *c, struct archive_entry *e)
{
  char *raw = entry_name_utf8(c, e);
  for (char *p = raw; *p; p++)
    if (*p == '\\')
      *p = '/';
  char *name = strdup(rel_name(raw));
  free(raw);
  size_t n = strlen(name);
  while (n > 0 && name[n - 1] == '/')
    name[--n] = 0;
  return name;
}

/* Whether the entry is chosen by fileNames: a star for all, a folder name with a slash and a star
   for what the folder holds, or a name with everything below it. */
int selected(Cmd *c, const char *name)
{
  for (int i = 0; i < c->fileCount; i++)
  {
    const char *sel = rel_name(c->fileNames[i]);
    size_t len = strlen(sel);
    if (strcmp(sel, "*") == 0)
      return 1;
    if (len >= 2 && strcmp(sel + len - 2, "/*") == 0)
    {
      if (strncmp(name, sel, len - 1) == 0)
        return 1;
    }
    else if (strncmp(name, sel, len) == 0 && (name[len] == 0 || name[len] == '/'))
      return 1;
  }
  return 0;
}

void report_read_error(Cmd *c, struct archive *a, const char *name, int encrypted)
{
  const char *err = archive_error_string(a);
  if (err == NULL)
    err = "";
  if (strcasestr(err, "passphrase") || strcasestr(err, "password") || strcasestr(err, "decrypt"))
    api_msg(c, "UIERROR_BADPSW", name, NULL, NULL);
  else if (strcasestr(err, "crc") || strcasestr(err, "checksum"))
    api_msg(c, encrypted ? "UIERROR_CHECKSUMENC" : "UIERROR_CHECKSUM", NULL, name, NULL);
  else if (strcasestr(err, "truncated") || strcasestr(err, "premature") || strcasestr(err, "unexpected end"))
    api_msg(c, "UIERROR_UNEXPEOF", NULL, NULL, NULL);
  else
  {
    char text[1024];
    snprintf(text, sizeof(text), "%s: %s", name, err);
    api_msg(c, "UIERROR_GENERALERRMSG", text, NULL, NULL);
  }
}

/* The end of central directory record of a ZIP file, with its comment, in *rec; its length, or 0. */
static long zip_end(const char *arcName, unsigned char **rec)
{
  *rec = NULL;
  FILE *f = fopen(arcName, "rb");
  if (f == NULL)
    return 0;
  fseek(f, 0, SEEK_END);
  long size = ftell(f), start = size > 65557 ? size - 65557 : 0;
  unsigned char *buf = malloc(size - start + 1);
  fseek(f, start, SEEK_SET);
  long n = fread(buf, 1, size - start, f);
  fclose(f);
  for (long i = n - 22; i >= 0; i--)
    if (memcmp(buf + i, "PK\5\6", 4) == 0)
    {
      memmove(buf, buf + i, n - i);
      *rec = buf;
      return n - i;
    }
  free(buf);
  return 0;
}

/* The archive comment of a ZIP file, from its end of central directory record, or NULL. */
char *zip_comment(const char *arcName)
{
  unsigned char *rec;
  long n = zip_end(arcName, &rec), len = n ? rec[20] | rec[21] << 8 : 0;
  char *comment = NULL;
  if (len > 0 && 22 + len <= n)
  {
    comment = malloc(len + 1);
    memcpy(comment, rec + 22, len);
    comment[len] = 0;
  }
  free(rec);
  return comment;
}

/* The system of "version made by" in a ZIP file's first central directory entry. */
static const char *zip_host_os(const char *arcName)
{
  static const char *os[] = {"MS DOS", "Amiga", "OpenVMS", "Unix", "VM/CMS", "Atari ST", "OS/2", "Macintosh", "Z-System",
                             "CP/M", "Windows", "MVS", "VSE", "Acorn RISC OS", "VFAT", "MVS", "BeOS", "Tandem", "OS/400", "macOS"};
  unsigned char *rec, b[6];
  long dir = zip_end(arcName, &rec) ? (long)le32(rec + 16) : -1;
  free(rec);
  FILE *f = dir >= 0 ? fopen(arcName, "rb") : NULL;
  int ok = f && fseek(f, dir, SEEK_SET) == 0 && fread(b, 1, 6, f) == 6 && memcmp(b, "PK\1\2", 4) == 0 && b[5] < 20;
  if (f)
    fclose(f);
  return ok ? os[b[5]] : "";
}

typedef struct
{
  Cmd c;
  struct archive *a;
  struct archive_entry *pending;
  int encHeaders;
} ListHandle;

static void refresh(Cmd *c, JNIEnv *env, jobject data)
{
  c->env = env;
  c->data = data;
  jclass cls = (*env)->GetObjectClass(env, data);
  c->api = (*env)->GetObjectField(env, data, (*env)->GetFieldID(env, cls, "api", "Lcom/ralnevex/rar/BackgroundAPI;"));
  (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jlong JNICALL Java_com_ralnevex_rar_RarJni_libArcOpen(JNIEnv *env, jobject self, jobject data)
{
  ListHandle *h = calloc(1, sizeof(ListHandle));
  cmd_init(&h->c, env, data);
  int err = access(h->c.arcName, R_OK) != 0 ? LIBARCOPEN_OPENERROR : 0;
  if (!err && (h->a = open_read(&h->c, h->c.arcName)) == NULL)
    err = LIBARCOPEN_BADARC;
  if (!err)
  {
    int r = archive_read_next_header(h->a, &h->pending);
    if (r < ARCHIVE_WARN)
    {
      archive_read_free(h->a);
      err = LIBARCOPEN_BADARC;
    }
    if (r != ARCHIVE_OK && r != ARCHIVE_WARN)
      h->pending = NULL;
  }
  if (err)
  {
    cmd_free(&h->c);
    free(h);
    return err;
  }
  h->encHeaders = h->c.pswAsked > 0;
  set_int(&h->c, "arcFormat", arc_format(h->a));
  set_bool(&h->c, "rar4", archive_format(h->a) == ARCHIVE_FORMAT_RAR);
  h->c.oemNames = arc_format(h->a) <= 1;
  return (jlong)(intptr_t)h;
}

static void set_field(JNIEnv *env, jobject o, const char *name, const char *sig, jlong v)
{
  jclass cls = (*env)->GetObjectClass(env, o);
  jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
  if (sig[0] == 'Z')
    (*env)->SetBooleanField(env, o, id, (jboolean)v);
  else if (sig[0] == 'I')
    (*env)->SetIntField(env, o, id, (jint)v);
  else
    (*env)->SetLongField(env, o, id, v);
  (*env)->DeleteLocalRef(env, cls);
}

static void set_string(JNIEnv *env, jobject o, const char *name, const char *value)
{
  jclass cls = (*env)->GetObjectClass(env, o);
  jstring s = jstr(env, value);
  (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), s);
  (*env)->DeleteLocalRef(env, s);
  (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jint JNICALL Java_com_ralnevex_rar_RarJni_libArcGetItem(JNIEnv *env, jobject self, jobject data, jlong handle, jobject item)
{
  ListHandle *h = (ListHandle *)(intptr_t)handle;
  refresh(&h->c, env, data);
  struct archive_entry *e = h->pending;
  h->pending = NULL;
  h->c.pswAsked = 0;
  int r = e ? ARCHIVE_OK : archive_read_next_header(h->a, &e);
  if (r == ARCHIVE_EOF)
    return GET_END;
  if (r < ARCHIVE_WARN)
  {
    const char *err = archive_error_string(h->a);
    return err && (strcasestr(err, "truncated") || strcasestr(err, "premature")) ? GET_UNEXPEOF : GET_BROKEN;
  }
  char *name = clean_name(&h->c, e);
  set_string(env, item, "name", name);
  free(name);
  int dir = archive_entry_filetype(e) == AE_IFDIR;
  set_field(env, item, "dir", "Z", dir);
  set_field(env, item, "size", "J", archive_entry_size_is_set(e) ? archive_entry_size(e) : UNKNOWN_SIZE);
  set_field(env, item, "packedSize", "J", UNKNOWN_SIZE);
  set_field(env, item, "mtime", "J", (jlong)archive_entry_mtime(e) * 1000);
  set_field(env, item, "encrypted", "Z", archive_entry_is_encrypted(e));
  return GET_SUCCESS;
}

JNIEXPORT void JNICALL Java_com_ralnevex_rar_RarJni_libArcClose(JNIEnv *env, jobject self, jobject data, jlong handle, jobject info)
{
  ListHandle *h = (ListHandle *)(intptr_t)handle;
  int fmt = archive_format(h->a);
  const char *type = fmt == ARCHIVE_FORMAT_RAR ? "RAR 4" : fmt == ARCHIVE_FORMAT_RAR_V5 ? "RAR 5" :
                     arc_format(h->a) == 1 ? "ZIP" : arc_format(h->a) == 2 ? "7Z" : archive_format_name(h->a);
  set_string(env, info, "arcType", type ? type : "");
  set_string(env, info, "algoName", archive_filter_count(h->a) > 1 ? archive_filter_name(h->a, 0) : "");
  const char *p = strstr(h->c.arcName, ".part");
  int vol;
  if (p && sscanf(p, ".part%d.rar", &vol) == 1)
  {
    set_field(env, info, "volume", "Z", 1);
    set_field(env, info, "volumeNumber", "I", vol - 1);
  }
  set_field(env, info, "encHeaders", "Z", h->encHeaders);
  set_string(env, info, "hostOS", arc_format(h->a) == 1 ? zip_host_os(h->c.arcName) :
                                  h->c.rarFileCount > 0 ? h->c.rarFiles[0].hostOS : "");
  char *comment = zip_comment(h->c.arcName);
  set_field(env, info, "comment", "Z", comment != NULL && arc_format(h->a) == 1);
  free(comment);
  archive_read_free(h->a);
  cmd_free(&h->c);
  free(h);
}

JNIEXPORT jstring JNICALL Java_com_ralnevex_rar_RarJni_libGetComment(JNIEnv *env, jobject self, jobject data)
{
  Cmd c;
  cmd_init(&c, env, data);
  char *comment = zip_comment(c.arcName);
  jstring s = jstr(env, comment);
  free(comment);
  cmd_free(&c);
  return s;
}

/* Where an entry goes: destPath plus its name below arcPath, or its bare name with noPath. */
static char *dest_name(Cmd *c, const char *name)
{
  size_t plen = strlen(c->arcPath);
  if (plen > 0 && strncmp(name, c->arcPath, plen) == 0 && name[plen] == '/')
    name += plen + 1;
  if (get_bool(c, "noPath") && strrchr(name, '/'))
    name = strrchr(name, '/') + 1;
  char *dest = malloc(strlen(c->destPath) + strlen(name) + 2);
  sprintf(dest, "%s/%s", c->destPath, name);
  return dest;
}

/* "name(1).ext", "name(2).ext"... the first that does not exist. */
static char *free_name(const char *path)
{
  const char *slash = strrchr(path, '/'), *dot = strrchr(path, '.');
  if (dot == NULL || (slash && dot < slash))
    dot = path + strlen(path);
  char *name = malloc(strlen(path) + 16);
  for (int i = 1;; i++)
  {
    sprintf(name, "%.*s(%d)%s", (int)(dot - path), path, i, dot);
    if (access(name, F_OK) != 0)
      return name;
  }
}

/* Settles an existing destination by the overwrite mode or the user's answer; returns the name to
   write, or NULL to skip. */
static char *resolve_existing(Cmd *c, char *dest, struct archive_entry *e)
{
  int mode = get_int(c, "overwriteMode");
  if (mode == 'Y')
    return dest;
  if (mode == 'N')
    return NULL;
  char *ans = api_ask_replace(c, dest, archive_entry_size(e), archive_entry_mtime(e));
  char *res = dest;
  if (strcmp(ans, "C") == 0)
    c->cancelled = 1;
  if (strcmp(ans, "C") == 0 || strcmp(ans, "N") == 0 || strcmp(ans, "AN") == 0)
    res = NULL;
  else if (strcmp(ans, "AR") == 0)
    res = free_name(dest);
  else if (ans[0] == 'R')
  {
    const char *slash = strrchr(dest, '/');
    res = malloc(strlen(dest) + strlen(ans) + 2);
    if (ans[1] == '/')
      strcpy(res, ans + 1);
    else
      sprintf(res, "%.*s/%s", (int)(slash - dest), dest, ans + 1);
  }
  free(ans);
  if (res != dest)
    free(dest);
  return res;
}

void extract_cmd(Cmd *c, int test)
{
  struct archive *a = open_read(c, c->arcName);
  if (a == NULL)
  {
    api_msg(c, "UIERROR_BADARCHIVE", c->arcName, NULL, NULL);
    return;
  }
  struct archive *out = NULL;
  if (!test)
  {
    out = archive_write_disk_new();
    archive_write_disk_set_options(out, ARCHIVE_EXTRACT_TIME | ARCHIVE_EXTRACT_SECURE_NODOTDOT | ARCHIVE_EXTRACT_SECURE_SYMLINKS);
  }
  long long total = volumes_size(c->arcName);
  int keepBroken = get_bool(c, "keepBroken"), matched = 0, first = 1, index = -1;
  struct archive_entry *e;
  while (!c->cancelled)
  {
    c->pswAsked = 0;
    c->inData = 0;
    int r = archive_read_next_header(a, &e);
    if (r == ARCHIVE_EOF)
      break;
    if (r < ARCHIVE_WARN)
    {
      if (first && r == ARCHIVE_FATAL && !strcasestr(archive_error_string(a) ? archive_error_string(a) : "", "passphrase"))
        api_msg(c, "UIERROR_BADARCHIVE", c->arcName, NULL, NULL);
      else
        report_read_error(c, a, c->arcName, 0);
      break;
    }
    first = 0;
    index++;
    c->oemNames = arc_format(a) <= 1;
    char *name = clean_name(c, e);
    int dir = archive_entry_filetype(e) == AE_IFDIR;
    int chosen = selected(c, name);
    matched += chosen;
    if (!chosen || (dir && (test || get_bool(c, "noPath"))))
    {
      free(name);
      continue;
    }
    free(c->curEntry);
    c->curEntry = name;
    char *dest = test ? NULL : dest_name(c, name);
    struct stat st;
    if (!test && !dir && lstat(dest, &st) == 0 && (dest = resolve_existing(c, dest, e)) == NULL)
      continue;
    if (!api_file(c, test ? name : dest, test ? "testing" : "extracting"))
    {
      free(dest);
      break;
    }
    int broken = 0;
    if (!test)
    {
      archive_entry_copy_pathname(e, dest);
      archive_entry_set_perm(e, archive_entry_perm(e) | (dir ? 0700 : 0600));
      if (archive_entry_hardlink(e))
        archive_entry_copy_hardlink(e, NULL);
      if (archive_write_header(out, e) != ARCHIVE_OK)
      {
        api_msg(c, dir ? "UIERROR_DIRCREATE" : "UIERROR_FILECREATE", NULL, dest, NULL);
        free(dest);
        continue;
      }
    }
    if (!dir)
    {
      const void *buf;
      size_t size;
      la_int64_t offset;
      uint32_t crc = 0;
      c->inData = 1;
      while ((r = archive_read_data_block(a, &buf, &size, &offset)) == ARCHIVE_OK)
      {
        crc = crc32_update(crc, buf, size);
        if (out && archive_write_data_block(out, buf, size, offset) != ARCHIVE_OK)
        {
          api_msg(c, "UIERROR_FILEWRITE", NULL, dest, NULL);
          broken = 1;
          break;
        }
        api_progress(c, archive_filter_bytes(a, -1), total);
        if (api_cancelled(c))
        {
          c->cancelled = 1;
          broken = 1;
          break;
        }
      }
      if (r != ARCHIVE_EOF && !broken)
      {
        report_read_error(c, a, name, archive_entry_is_encrypted(e));
        broken = 1;
      }
      /* libarchive does not check the CRC32 of stored RAR entries: the engine compares it with the header's. */
      else if (!broken && arc_format(a) == 0 && index < c->rarFileCount && c->rarFiles[index].hasCrc &&
               c->rarFiles[index].crc != crc)
      {
        api_msg(c, archive_entry_is_encrypted(e) ? "UIERROR_CHECKSUMENC" : "UIERROR_CHECKSUM", NULL, name, NULL);
        broken = 1;
      }
    }
    if (out)
      archive_write_finish_entry(out);
    if (broken && dest && !keepBroken)
      unlink(dest);
    free(dest);
  }
  if (!matched && !c->cancelled)
    api_msg(c, "UIERROR_NOFILESTOEXTRACT", NULL, NULL, NULL);
  api_progress(c, total, total);
  if (out)
    archive_write_free(out);
  archive_read_free(a);
}

JNIEXPORT void JNICALL Java_com_ralnevex_rar_RarJni_libExtract(JNIEnv *env, jobject self, jobject data)
{
  Cmd c;
  cmd_init(&c, env, data);
  extract_cmd(&c, strcmp(c.command, "T") == 0);
  cmd_free(&c);
}
