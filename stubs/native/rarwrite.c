/*
 * Stand-in for the archive engine: its own store-only RAR writer, RAR 5.0 or RAR 4.x, with
 * volumes. No served package writes RAR; libarchive reads what this writes.
 */
#include "engine.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static uint32_t crc_table[256];

uint32_t crc32_update(uint32_t crc, const unsigned char *p, size_t n)
{
  if (crc_table[1] == 0)
    for (uint32_t i = 0; i < 256; i++)
    {
      uint32_t c = i;
      for (int k = 0; k < 8; k++)
        c = c & 1 ? 0xEDB88320u ^ (c >> 1) : c >> 1;
      crc_table[i] = c;
    }
  crc = ~crc;
  while (n--)
    crc = crc_table[(crc ^ *p++) & 0xff] ^ (crc >> 8);
  return ~crc;
}

typedef struct { unsigned char b[4096 + 64]; int n; } Buf;

static void put(Buf *b, uint64_t v, int bytes) { while (bytes--) { b->b[b->n++] = v & 0xff; v >>= 8; } }
static void vint(Buf *b, uint64_t v) { do { b->b[b->n++] = (v & 0x7f) | (v > 0x7f ? 0x80 : 0); v >>= 7; } while (v); }
static void bytes(Buf *b, const void *p, int n) { memcpy(b->b + b->n, p, n); b->n += n; }

struct RarWriter
{
  Cmd *c;
  int rar4, volPause, createAll, volNum;
  long long volSize, volUsed;
  char *base, *firstName;
  FILE *f;
};

/* A RAR 5 header: CRC32, size, then the given type, flags and fields. */
static int write5(RarWriter *w, Buf *fields)
{
  Buf h = {0};
  Buf size = {0};
  vint(&size, fields->n);
  put(&h, crc32_update(crc32_update(0, size.b, size.n), fields->b, fields->n), 4);
  bytes(&h, size.b, size.n);
  bytes(&h, fields->b, fields->n);
  return fwrite(h.b, 1, h.n, w->f) == (size_t)h.n ? h.n : -1;
}

/* A RAR 4 block: CRC16 of the rest, type, flags, size, then the fields. */
static int write4(RarWriter *w, int type, int flags, Buf *fields)
{
  Buf h = {0};
  put(&h, 0, 2);
  put(&h, type, 1);
  put(&h, flags, 2);
  put(&h, 7 + fields->n, 2);
  bytes(&h, fields->b, fields->n);
  uint32_t crc = crc32_update(0, h.b + 2, h.n - 2);
  h.b[0] = crc & 0xff;
  h.b[1] = crc >> 8 & 0xff;
  return fwrite(h.b, 1, h.n, w->f) == (size_t)h.n ? h.n : -1;
}

static int end_len(RarWriter *w) { return w->rar4 ? 7 : 8; }

static int write_end(RarWriter *w, int more)
{
  Buf f = {0};
  if (w->rar4)
    return write4(w, 0x7b, more ? 1 : 0, &f);
  vint(&f, 5);
  vint(&f, 0);
  vint(&f, more ? 1 : 0);
  return write5(w, &f);
}

static char *volume_name(RarWriter *w, int n)
{
  char *name = malloc(strlen(w->base) + 32);
  sprintf(name, "%s.part%d.rar", w->base, n + 1);
  return name;
}

static int open_volume(RarWriter *w, const char *name)
{
  w->f = fopen(name, "wb");
  if (w->f == NULL)
  {
    api_msg(w->c, "UIERROR_FILECREATE", NULL, name, NULL);
    return 0;
  }
  Buf f = {0};
  int vol = w->volSize > 0;
  if (w->rar4)
  {
    fwrite("Rar!\x1a\x07\x00", 1, 7, w->f);
    put(&f, 0, 6);
    w->volUsed = 7 + write4(w, 0x73, vol ? 0x0011 | (w->volNum == 0 ? 0x0100 : 0) : 0, &f);
  }
  else
  {
    fwrite("Rar!\x1a\x07\x01\x00", 1, 8, w->f);
    vint(&f, 1);
    vint(&f, 0);
    vint(&f, (vol ? 1 : 0) | (w->volNum > 0 ? 2 : 0));
    if (w->volNum > 0)
      vint(&f, w->volNum);
    w->volUsed = 8 + write5(w, &f);
  }
  return 1;
}

RarWriter *rar_open(Cmd *c, const char *name, int rar4, long long volSize, int volPause)
{
  RarWriter *w = calloc(1, sizeof(RarWriter));
  w->c = c;
  w->rar4 = rar4;
  w->volSize = volSize;
  w->volPause = volPause;
  w->base = strdup(name);
  size_t n = strlen(w->base);
  if (n > 4 && strcasecmp(w->base + n - 4, ".rar") == 0)
    w->base[n - 4] = 0;
  w->firstName = volSize > 0 ? volume_name(w, 0) : strdup(name);
  if (!open_volume(w, w->firstName))
  {
    free(w->base); free(w->firstName); free(w);
    return NULL;
  }
  return w;
}

/* Closes this volume and opens the next, asking first when volPause is set. */
static int next_volume(RarWriter *w)
{
  write_end(w, 1);
  fclose(w->f);
  w->f = NULL;
  w->volNum++;
  char *name = volume_name(w, w->volNum);
  if (w->volPause && !w->createAll)
  {
    char *ans = api_ask(w->c, "askCreateVolume", name, w->volSize);
    char *bar = strchr(ans, '|');
    if ((ans[0] != 'Y' && ans[0] != 'A') || bar == NULL)
    {
      w->c->cancelled = 1;
      free(ans);
      free(name);
      return 0;
    }
    w->createAll = ans[0] == 'A';
    long long size = atoll(ans + 1);
    if (size > 0)
      w->volSize = size;
    free(name);
    name = strdup(bar + 1);
    free(ans);
  }
  int ok = open_volume(w, name);
  free(name);
  return ok;
}

static uint32_t dos_time(long long t)
{
  time_t tt = (time_t)t;
  struct tm tm;
  localtime_r(&tt, &tm);
  if (tm.tm_year < 80)
    return 0x00210000;
  return (uint32_t)(tm.tm_year - 80) << 25 | (uint32_t)(tm.tm_mon + 1) << 21 | (uint32_t)tm.tm_mday << 16 |
         tm.tm_hour << 11 | tm.tm_min << 5 | tm.tm_sec / 2;
}

static void file_header(RarWriter *w, Buf *f, int *type, int *flags, const char *name, int dir, long long mtime,
                        long long size, long long part, int before, int after, uint32_t crc)
{
  int nlen = strlen(name);
  if (w->rar4)
  {
    int large = size > 0xffffffffLL;
    int ascii = 1;
    for (int i = 0; i < nlen; i++)
      if ((unsigned char)name[i] >= 0x80)
        ascii = 0;
    *type = 0x74;
    *flags = 0x8000 | (before ? 1 : 0) | (after ? 2 : 0) | (dir ? 0xe0 : 0) | (ascii ? 0 : 0x200) | (large ? 0x100 : 0);
    put(f, part, 4);
    put(f, size, 4);
    put(f, 3, 1);
    put(f, crc, 4);
    put(f, dos_time(mtime), 4);
    put(f, 20, 1);
    put(f, 0x30, 1);
    put(f, nlen, 2);
    put(f, dir ? 040755 : 0100644, 4);
    if (large)
    {
      put(f, part >> 32, 4);
      put(f, size >> 32, 4);
    }
    bytes(f, name, nlen);
    return;
  }
  vint(f, 2);
  vint(f, 2 | (before ? 8 : 0) | (after ? 0x10 : 0));
  vint(f, part);
  vint(f, (dir ? 1 : 4) | 2);
  vint(f, size);
  vint(f, dir ? 040755 : 0100644);
  put(f, (uint32_t)mtime, 4);
  if (!dir)
    put(f, crc, 4);
  vint(f, 0);
  vint(f, 1);
  vint(f, nlen);
  bytes(f, name, nlen);
}

static int write_file_header(RarWriter *w, const char *name, int dir, long long mtime, long long size,
                             long long part, int before, int after, uint32_t crc)
{
  Buf f = {0};
  int type = 0, flags = 0;
  file_header(w, &f, &type, &flags, name, dir, mtime, size, part, before, after, crc);
  return w->rar4 ? write4(w, type, flags, &f) : write5(w, &f);
}

/* Stores one entry, its data read through read(ctx), split over volumes where they are set. */
int rar_add(RarWriter *w, const char *name, int dir, long long mtime, long long size,
            long (*read)(void *ctx, char *buf, long size), void *ctx)
{
  if (strlen(name) > 4000)
    return 0;
  if (dir)
    size = 0;
  long long remaining = size;
  uint32_t crcAll = 0;
  int first = 1;
  static char buf[65536];
  do
  {
    Buf probe = {0};
    int type, flags;
    file_header(w, &probe, &type, &flags, name, dir, mtime, size, remaining, !first, 0, 0);
    long long part = remaining, hlen = probe.n + 12;
    if (w->volSize > 0)
    {
      long long space = w->volSize - w->volUsed - hlen - end_len(w);
      /* A volume that holds only its marker and main header takes at least one byte, so a
         volume size below a header's length cannot open volumes without end. */
      if (space <= 0 && w->volUsed <= 40)
        space = 1;
      if (space <= 0 && remaining > 0)
      {
        if (!next_volume(w))
          return 0;
        continue;
      }
      if (part > space)
        part = space;
    }
    int after = part < remaining;
    long pos = ftell(w->f);
    int n = write_file_header(w, name, dir, mtime, size, part, !first, after, 0);
    if (n < 0)
      return 0;
    uint32_t crcPart = 0;
    for (long long left = part; left > 0;)
    {
      long r = read(ctx, buf, left < (long long)sizeof(buf) ? (long)left : (long)sizeof(buf));
      if (r <= 0)
        return 0;
      crcPart = crc32_update(crcPart, (unsigned char *)buf, r);
      crcAll = crc32_update(crcAll, (unsigned char *)buf, r);
      if (fwrite(buf, 1, r, w->f) != (size_t)r)
        return 0;
      left -= r;
    }
    fseek(w->f, pos, SEEK_SET);
    write_file_header(w, name, dir, mtime, size, part, !first, after, after ? crcPart : crcAll);
    fseek(w->f, 0, SEEK_END);
    w->volUsed += n + part;
    remaining -= part;
    first = 0;
    if (after && !next_volume(w))
      return 0;
  } while (remaining > 0);
  return 1;
}

/* Ends the archive; the first volume's name goes back into cmdData.arcName. */
int rar_close(RarWriter *w)
{
  int ok = 0;
  if (w->f)
  {
    /* libarchive reads 512 bytes ahead when it moves to the next RAR 5 volume, so a last volume
       shorter than that is filled up by a service block of its own name, which readers skip. */
    if (!w->rar4 && w->volNum > 0 && w->volUsed < 1024)
    {
      static const unsigned char zeros[1024];
      long pad = 1024 - w->volUsed;
      Buf f = {0};
      vint(&f, 3);
      vint(&f, 2);
      vint(&f, pad);
      vint(&f, 4);
      vint(&f, pad);
      vint(&f, 0);
      put(&f, crc32_update(0, zeros, pad), 4);
      vint(&f, 0);
      vint(&f, 1);
      vint(&f, 3);
      bytes(&f, "PAD", 3);
      write5(w, &f);
      fwrite(zeros, 1, pad, w->f);
    }
    ok = write_end(w, 0) > 0;
    ok = fclose(w->f) == 0 && ok;
  }
  if (ok && w->volSize > 0)
  {
    JNIEnv *env = w->c->env;
    jclass cls = (*env)->GetObjectClass(env, w->c->data);
    jstring s = jstr(env, w->firstName);
    (*env)->SetObjectField(env, w->c->data, (*env)->GetFieldID(env, cls, "arcName", "Ljava/lang/String;"), s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
  }
  free(w->base);
  free(w->firstName);
  free(w);
  return ok;
}
