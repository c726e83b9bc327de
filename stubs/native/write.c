/*
 * Stand-in for the archive engine: creating, updating, deleting from, renaming in and repairing
 * archives. ZIP goes through libarchive's writer (AES-256 with a password), RAR through the own
 * store-only writer; changing an archive writes a new copy of it.
 */
#include "engine.h"
#include <dirent.h>
#include <fnmatch.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

void extract_cmd(Cmd *c, int test);

typedef struct
{
  Cmd *c;
  RarWriter *rar;
  struct archive *zip;
  char *tmpName, *finalName;
  int count;
} Writer;

/* The password for encrypted ZIP entries: the given one, else the last one the user entered. */
static const char *write_passphrase(struct archive *a, void *data)
{
  Cmd *c = data;
  return c->password && *c->password ? c->password : c->pswBuf[0] ? c->pswBuf : NULL;
}

static Writer *writer_open(Cmd *c, const char *finalName, int rar, int rar4, int encrypt,
                           long long volSize, int volPause)
{
  Writer *w = calloc(1, sizeof(Writer));
  w->c = c;
  w->finalName = strdup(finalName);
  if (rar && volSize > 0)
    w->rar = rar_open(c, finalName, rar4, volSize, volPause);
  else
  {
    w->tmpName = malloc(strlen(finalName) + 8);
    sprintf(w->tmpName, "%s.tmp~", finalName);
    if (rar)
      w->rar = rar_open(c, w->tmpName, rar4, 0, 0);
    else
    {
      w->zip = archive_write_new();
      archive_write_set_format_zip(w->zip);
      int method = get_int(c, "compMethod");
      if (method == 0)
        archive_write_set_options(w->zip, "zip:compression=store");
      else
      {
        char opt[64];
        snprintf(opt, sizeof(opt), "zip:compression=deflate,zip:compression-level=%d", method * 2 - 1 > 9 ? 9 : method * 2 - 1);
        archive_write_set_options(w->zip, opt);
      }
      if (encrypt)
      {
        archive_write_set_options(w->zip, "zip:encryption=aes256");
        archive_write_set_passphrase_callback(w->zip, c, write_passphrase);
      }
      if (archive_write_open_filename(w->zip, w->tmpName) != ARCHIVE_OK)
      {
        archive_write_free(w->zip);
        w->zip = NULL;
      }
    }
  }
  if (w->rar == NULL && w->zip == NULL)
  {
    api_msg(c, "UIERROR_FILECREATE", NULL, finalName, NULL);
    free(w->tmpName); free(w->finalName); free(w);
    return NULL;
  }
  return w;
}

static int writer_add(Writer *w, const char *name, int dir, long long mtime, long long size,
                      long (*read)(void *ctx, char *buf, long size), void *ctx)
{
  w->count++;
  if (w->rar)
    return rar_add(w->rar, name, dir, mtime, size, read, ctx);
  struct archive_entry *e = archive_entry_new();
  archive_entry_set_pathname_utf8(e, name);
  archive_entry_set_filetype(e, dir ? AE_IFDIR : AE_IFREG);
  archive_entry_set_perm(e, dir ? 0755 : 0644);
  archive_entry_set_size(e, dir ? 0 : size);
  archive_entry_set_mtime(e, mtime, 0);
  int ok = archive_write_header(w->zip, e) == ARCHIVE_OK;
  archive_entry_free(e);
  static char buf[65536];
  for (long long left = dir ? 0 : size; ok && left > 0;)
  {
    long r = read(ctx, buf, left < (long long)sizeof(buf) ? (long)left : (long)sizeof(buf));
    ok = r > 0 && archive_write_data(w->zip, buf, r) == r;
    left -= r;
  }
  return ok;
}

/* Finishes the archive; with commit it replaces finalName, else it is removed. */
static int writer_close(Writer *w, int commit)
{
  int ok = w->rar ? rar_close(w->rar) : archive_write_close(w->zip) == ARCHIVE_OK;
  if (w->zip)
    archive_write_free(w->zip);
  if (w->tmpName)
  {
    if (commit && ok)
      ok = rename(w->tmpName, w->finalName) == 0;
    else
      unlink(w->tmpName);
  }
  free(w->tmpName);
  free(w->finalName);
  free(w);
  return ok && commit;
}

typedef struct
{
  Cmd *c;
  FILE *f;
  long long done, total;
} Source;

static long read_file(void *ctx, char *buf, long size)
{
  Source *s = ctx;
  long r = fread(buf, 1, size, s->f);
  s->done += r;
  api_progress(s->c, s->done, s->total);
  if (api_cancelled(s->c))
  {
    s->c->cancelled = 1;
    return -1;
  }
  return r;
}

/* Reads an entry's data into a temporary file, so its size is known and a password is asked
   before it is written again. Returns NULL when the data cannot be read. */
static FILE *entry_data(Cmd *c, struct archive *a, struct archive_entry *e, const char *name, long long *size)
{
  FILE *f = tmpfile();
  const void *buf;
  size_t n;
  la_int64_t offset;
  int r;
  c->inData = 1;
  while ((r = archive_read_data_block(a, &buf, &n, &offset)) == ARCHIVE_OK)
    fwrite(buf, 1, n, f);
  c->inData = 0;
  if (r != ARCHIVE_EOF)
  {
    report_read_error(c, a, name, archive_entry_is_encrypted(e));
    fclose(f);
    return NULL;
  }
  *size = ftell(f);
  rewind(f);
  return f;
}

typedef enum { COPY_KEEP, COPY_DELETE, COPY_RENAME, COPY_REPAIR } CopyMode;

/* Copies the entries of an archive into w: all, all but the selected ones, renamed, or for a
   repair those that can still be read. skip lists names that new entries replace. Returns the
   number of entries copied, or -1 when reading failed. */
static int copy_entries(Cmd *c, struct archive *a, Writer *w, CopyMode mode, char **skip, int skipCount)
{
  struct archive_entry *e;
  int copied = 0, r;
  Source src = {c, NULL, 0, 0};
  while (!c->cancelled && (r = archive_read_next_header(a, &e)) != ARCHIVE_EOF)
  {
    c->pswAsked = 0;
    if (r < ARCHIVE_WARN)
    {
      report_read_error(c, a, c->arcName, 0);
      return mode == COPY_REPAIR ? copied : -1;
    }
    c->oemNames = arc_format(a) <= 1;
    char *name = entry_name_utf8(c, e);
    char *clean = strdup(rel_name(name));
    free(name);
    size_t len = strlen(clean);
    while (len > 0 && clean[len - 1] == '/')
      clean[--len] = 0;
    int drop = mode == COPY_DELETE && selected(c, clean);
    for (int i = 0; i < skipCount; i++)
      drop |= strcmp(clean, skip[i]) == 0;
    if (mode == COPY_RENAME)
    {
      size_t olen = strlen(rel_name(c->fileNames[0]));
      if (strncmp(clean, rel_name(c->fileNames[0]), olen) == 0 && (clean[olen] == 0 || clean[olen] == '/'))
      {
        char *renamed = malloc(strlen(c->fileNames[1]) + len + 2);
        sprintf(renamed, "%s%s", rel_name(c->fileNames[1]), clean + olen);
        free(clean);
        clean = renamed;
      }
    }
    if (drop)
    {
      free(clean);
      continue;
    }
    free(c->curEntry);
    c->curEntry = clean;
    int dir = archive_entry_filetype(e) == AE_IFDIR;
    if (!api_file(c, clean, "updating"))
      break;
    long long size = 0;
    FILE *f = dir ? NULL : entry_data(c, a, e, clean, &size);
    if (!dir && f == NULL)
    {
      if (mode == COPY_REPAIR)
        return copied;
      return -1;
    }
    src.f = f;
    src.done = 0;
    src.total = size;
    if (!writer_add(w, clean, dir, archive_entry_mtime(e), size, read_file, &src))
    {
      if (f)
        fclose(f);
      return -1;
    }
    if (f)
      fclose(f);
    copied++;
  }
  return copied;
}

typedef struct { char *path, *name; int dir, top; long long size, mtime; } NewItem;

static void collect(const char *path, const char *name, NewItem **items, int *count)
{
  struct stat st;
  if (lstat(path, &st) != 0)
    return;
  *items = realloc(*items, (*count + 1) * sizeof(NewItem));
  NewItem *it = &(*items)[(*count)++];
  it->path = strdup(path);
  it->name = strdup(name);
  it->dir = S_ISDIR(st.st_mode);
  it->top = 0;
  it->size = S_ISREG(st.st_mode) ? st.st_size : 0;
  it->mtime = st.st_mtime;
  if (!it->dir)
    return;
  DIR *d = opendir(path);
  struct dirent *de;
  while (d && (de = readdir(d)) != NULL)
  {
    if (strcmp(de->d_name, ".") == 0 || strcmp(de->d_name, "..") == 0)
      continue;
    char *p = malloc(strlen(path) + strlen(de->d_name) + 2), *n = malloc(strlen(name) + strlen(de->d_name) + 2);
    sprintf(p, "%s/%s", path, de->d_name);
    sprintf(n, "%s/%s", name, de->d_name);
    collect(p, n, items, count);
    free(p);
    free(n);
  }
  if (d)
    closedir(d);
}

/* Collects dir plus base, named in the archive as base below arcPath. */
static void add_source(Cmd *c, const char *dir, const char *base, NewItem **items, int *count)
{
  int first = *count;
  char *path = malloc(strlen(dir) + strlen(base) + 1);
  sprintf(path, "%s%s", dir, base);
  char *name = malloc(strlen(c->arcPath) + strlen(base) + 2);
  sprintf(name, "%s%s%s", rel_name(c->arcPath), *rel_name(c->arcPath) ? "/" : "", base);
  collect(path, name, items, count);
  if (*count > first)
    (*items)[first].top = 1;
  free(name);
  free(path);
}

static void remove_tree(const char *path)
{
  struct stat st;
  if (lstat(path, &st) == 0 && S_ISDIR(st.st_mode))
  {
    DIR *d = opendir(path);
    struct dirent *de;
    while (d && (de = readdir(d)) != NULL)
      if (strcmp(de->d_name, ".") != 0 && strcmp(de->d_name, "..") != 0)
      {
        char *p = malloc(strlen(path) + strlen(de->d_name) + 2);
        sprintf(p, "%s/%s", path, de->d_name);
        remove_tree(p);
        free(p);
      }
    if (d)
      closedir(d);
    rmdir(path);
  }
  else
    unlink(path);
}

/* The archive name with the current time by the mask inserted before the extension:
   yyyy, yy, mm (month, or minutes after hh), dd, hh, ss. */
static char *generated_name(const char *arcName, const char *mask)
{
  time_t now = time(NULL);
  struct tm tm;
  localtime_r(&now, &tm);
  char gen[256] = "";
  int hours = 0;
  for (const char *m = mask; *m && strlen(gen) < 200;)
  {
    char part[16];
    if (strncasecmp(m, "yyyy", 4) == 0) { sprintf(part, "%04d", tm.tm_year + 1900); m += 4; }
    else if (strncasecmp(m, "yy", 2) == 0) { sprintf(part, "%02d", tm.tm_year % 100); m += 2; }
    else if (strncasecmp(m, "mm", 2) == 0) { sprintf(part, "%02d", hours ? tm.tm_min : tm.tm_mon + 1); m += 2; }
    else if (strncasecmp(m, "dd", 2) == 0) { sprintf(part, "%02d", tm.tm_mday); m += 2; }
    else if (strncasecmp(m, "hh", 2) == 0) { sprintf(part, "%02d", tm.tm_hour); hours = 1; m += 2; }
    else if (strncasecmp(m, "ss", 2) == 0) { sprintf(part, "%02d", tm.tm_sec); m += 2; }
    else { part[0] = *m++; part[1] = 0; }
    strcat(gen, part);
  }
  const char *slash = strrchr(arcName, '/'), *dot = strrchr(arcName, '.');
  if (dot == NULL || (slash && dot < slash))
    dot = arcName + strlen(arcName);
  char *name = malloc(strlen(arcName) + strlen(gen) + 1);
  sprintf(name, "%.*s%s%s", (int)(dot - arcName), arcName, gen, dot);
  return name;
}

static void set_arc_name(Cmd *c, const char *name)
{
  JNIEnv *env = c->env;
  jclass cls = (*env)->GetObjectClass(env, c->data);
  jstring s = jstr(env, name);
  (*env)->SetObjectField(env, c->data, (*env)->GetFieldID(env, cls, "arcName", "Ljava/lang/String;"), s);
  (*env)->DeleteLocalRef(env, s);
  (*env)->DeleteLocalRef(env, cls);
  free(c->arcName);
  c->arcName = strdup(name);
}

JNIEXPORT void JNICALL Java_com_ralnevex_rar_RarJni_libAdd(JNIEnv *env, jobject self, jobject data)
{
  Cmd c;
  cmd_init(&c, env, data);
  int rar = get_int(&c, "arcFormat") == 0, rar4 = get_bool(&c, "rar4");
  long long volSize = rar ? get_long(&c, "volSize") : 0;
  if (get_bool(&c, "genArcName"))
  {
    char *mask = get_str(&c, "generateMask");
    char *name = generated_name(c.arcName, mask && *mask ? mask : "yyyymmddhhmmss");
    set_arc_name(&c, name);
    free(name);
    free(mask);
  }
  if (rar && c.password && *c.password)
  {
    api_msg(&c, "UIERROR_ENCRNOTSUPPORTED", NULL, c.arcName, NULL);
    cmd_free(&c);
    return;
  }
  NewItem *items = NULL;
  int count = 0;
  long long total = 0;
  for (int i = 0; i < c.fileCount; i++)
  {
    const char *slash = strrchr(c.fileNames[i], '/');
    const char *base = slash ? slash + 1 : c.fileNames[i];
    if (strpbrk(base, "*?") && slash)
    {
      /* A mask in the last part, such as a star, adds the matching names of that folder. */
      char *dir = strndup(c.fileNames[i], slash - c.fileNames[i] + 1);
      DIR *d = opendir(dir);
      struct dirent *de;
      while (d && (de = readdir(d)) != NULL)
        if (strcmp(de->d_name, ".") && strcmp(de->d_name, "..") && fnmatch(base, de->d_name, 0) == 0)
          add_source(&c, dir, de->d_name, &items, &count);
      if (d)
        closedir(d);
      free(dir);
    }
    else
    {
      char *dir = slash ? strndup(c.fileNames[i], slash - c.fileNames[i] + 1) : strdup("");
      add_source(&c, dir, base, &items, &count);
      free(dir);
    }
  }
  for (int i = 0; i < count; i++)
    total += items[i].size;
  if (count == 0)
    api_msg(&c, "UIERROR_NOFILESTOADD", NULL, NULL, NULL);
  int update = access(c.arcName, F_OK) == 0 && volSize == 0;
  api_title(&c, update ? 'U' : 'A', c.arcName);
  struct archive *old = NULL;
  if (update && (old = open_read(&c, c.arcName)) == NULL)
    api_msg(&c, "UIERROR_BADARCHIVE", c.arcName, NULL, NULL);
  Writer *w = count == 0 || (update && old == NULL) ? NULL :
      writer_open(&c, c.arcName, rar, rar4, c.password && *c.password, volSize, get_bool(&c, "volPause"));
  int ok = w != NULL;
  if (ok && old)
  {
    char **skip = malloc(count * sizeof(char *));
    for (int i = 0; i < count; i++)
      skip[i] = items[i].name;
    ok = copy_entries(&c, old, w, COPY_KEEP, skip, count) >= 0;
    free(skip);
  }
  Source src = {&c, NULL, 0, total};
  for (int i = 0; ok && i < count && !c.cancelled; i++)
  {
    if (!api_file(&c, items[i].path, "creating"))
      break;
    src.f = items[i].dir ? NULL : fopen(items[i].path, "rb");
    if (!items[i].dir && src.f == NULL)
    {
      api_msg(&c, "UIERROR_FILEOPEN", NULL, items[i].path, NULL);
      continue;
    }
    ok = writer_add(w, items[i].name, items[i].dir, items[i].mtime, items[i].size, read_file, &src);
    if (!ok && !c.cancelled)
      api_msg(&c, "UIERROR_FILEREAD", NULL, items[i].path, NULL);
    if (src.f)
      fclose(src.f);
  }
  if (old)
    archive_read_free(old);
  if (w)
    ok = writer_close(w, ok && !c.cancelled);
  if (ok && get_bool(&c, "testArchived"))
  {
    char *star = "*", **names = c.fileNames;
    int n = c.fileCount;
    c.fileNames = &star;
    c.fileCount = 1;
    api_event(&c, "UIEVENT_TESTADDEDSTART", NULL);
    api_title(&c, 'T', c.arcName);
    extract_cmd(&c, 1);
    api_event(&c, "UIEVENT_TESTADDEDEND", NULL);
    c.fileNames = names;
    c.fileCount = n;
  }
  if (ok && get_bool(&c, "deleteFiles"))
  {
    api_event(&c, "UIEVENT_DELADDEDSTART", NULL);
    for (int i = 0; i < count; i++)
      if (items[i].top)
      {
        api_event(&c, "UIEVENT_DELADDEDFILE", items[i].path);
        remove_tree(items[i].path);
      }
  }
  for (int i = 0; i < count; i++)
  {
    free(items[i].path);
    free(items[i].name);
  }
  free(items);
  cmd_free(&c);
}

/* Writes a changed copy of the archive and puts it in place of the old one. */
static void rewrite(Cmd *c, CopyMode mode)
{
  struct archive *a = open_read(c, c->arcName);
  if (a == NULL)
  {
    api_msg(c, "UIERROR_BADARCHIVE", c->arcName, NULL, NULL);
    return;
  }
  struct archive_entry *e;
  int r = archive_read_next_header(a, &e), encrypted = 0;
  int fmt = r >= ARCHIVE_WARN ? archive_format(a) : 0;
  while (r >= ARCHIVE_WARN)
  {
    encrypted |= archive_entry_is_encrypted(e);
    r = archive_read_next_header(a, &e);
  }
  archive_read_free(a);
  if ((a = open_read(c, c->arcName)) == NULL)
    return;
  Writer *w = writer_open(c, c->arcName, fmt != ARCHIVE_FORMAT_ZIP, fmt == ARCHIVE_FORMAT_RAR, encrypted, 0, 0);
  int copied = w ? copy_entries(c, a, w, mode, NULL, 0) : -1;
  archive_read_free(a);
  if (w)
    writer_close(w, copied >= 0 && !c->cancelled);
  if (copied == 0 && mode == COPY_DELETE && !c->cancelled)
    unlink(c->arcName);
}

JNIEXPORT void JNICALL Java_com_ralnevex_rar_RarJni_libDelete(JNIEnv *env, jobject self, jobject data)
{
  Cmd c;
  cmd_init(&c, env, data);
  api_title(&c, 'D', c.arcName);
  rewrite(&c, COPY_DELETE);
  cmd_free(&c);
}

JNIEXPORT void JNICALL Java_com_ralnevex_rar_RarJni_libRename(JNIEnv *env, jobject self, jobject data)
{
  Cmd c;
  cmd_init(&c, env, data);
  if (c.fileCount == 2)
    rewrite(&c, COPY_RENAME);
  cmd_free(&c);
}

/* Saves what can still be read from the archive as "fixed." plus its name in destPath. */
JNIEXPORT void JNICALL Java_com_ralnevex_rar_RarJni_libRepair(JNIEnv *env, jobject self, jobject data)
{
  Cmd c;
  cmd_init(&c, env, data);
  const char *slash = strrchr(c.arcName, '/');
  char *fixed = malloc(strlen(c.destPath) + strlen(c.arcName) + 16);
  sprintf(fixed, "%s/fixed.%s", c.destPath, slash ? slash + 1 : c.arcName);
  struct archive *a = open_read(&c, c.arcName);
  struct archive_entry *e;
  int fmt = a && archive_read_next_header(a, &e) >= ARCHIVE_WARN ? archive_format(a) : 0;
  int encrypted = fmt && archive_entry_is_encrypted(e);
  if (a)
    archive_read_free(a);
  if (a == NULL || (fmt != ARCHIVE_FORMAT_ZIP && fmt != ARCHIVE_FORMAT_RAR && fmt != ARCHIVE_FORMAT_RAR_V5))
    api_msg(&c, "UIERROR_BADARCHIVE", c.arcName, NULL, NULL);
  else if ((a = open_read(&c, c.arcName)) != NULL)
  {
    api_msg(&c, "UIMSG_BUILD", fixed, NULL, NULL);
    Writer *w = writer_open(&c, fixed, fmt != ARCHIVE_FORMAT_ZIP, fmt == ARCHIVE_FORMAT_RAR, encrypted, 0, 0);
    int copied = w ? copy_entries(&c, a, w, COPY_REPAIR, NULL, 0) : 0;
    archive_read_free(a);
    if (w)
      writer_close(w, copied > 0 && !c.cancelled);
    if (w && copied <= 0)
      api_msg(&c, "UIERROR_NOFILESREPAIRED", NULL, NULL, NULL);
  }
  free(fixed);
  cmd_free(&c);
}
