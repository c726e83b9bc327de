/*
 * Stand-in for the archive engine: the benchmark. Worker threads compress generated data with
 * libarchive's gzip filter, unpack it and compare, until the command is cancelled.
 */
#include "engine.h"
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#define BLOCK (1 << 20)

typedef struct
{
  volatile int stop;
  volatile long long processed;
  volatile int error;
  pthread_mutex_t lock;
} Bench;

static long long now_ms(void)
{
  struct timeval tv;
  gettimeofday(&tv, NULL);
  return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

/* Text-like data: words from a small vocabulary in a pseudo-random order. */
static void generate(unsigned char *buf, size_t size, unsigned seed)
{
  static const char *words[] = {"archive ", "volume ", "header ", "data ", "block ", "stream ", "file ", "name "};
  size_t n = 0;
  while (n < size)
  {
    seed = seed * 1103515245 + 12345;
    const char *w = words[(seed >> 16) & 7];
    for (; *w && n < size; w++)
      buf[n++] = *w;
    if (((seed >> 8) & 15) == 0 && n < size)
      buf[n++] = (unsigned char)(seed >> 24);
  }
}

static int round_trip(const unsigned char *data, unsigned char *packed, size_t packedMax, unsigned char *out)
{
  size_t used = 0;
  struct archive *w = archive_write_new();
  archive_write_set_format_raw(w);
  archive_write_add_filter_gzip(w);
  archive_write_set_bytes_in_last_block(w, 1);
  int ok = archive_write_open_memory(w, packed, packedMax, &used) == ARCHIVE_OK;
  struct archive_entry *e = archive_entry_new();
  archive_entry_set_filetype(e, AE_IFREG);
  archive_entry_set_pathname(e, "data");
  ok = ok && archive_write_header(w, e) == ARCHIVE_OK && archive_write_data(w, data, BLOCK) == BLOCK;
  archive_entry_free(e);
  ok = archive_write_close(w) == ARCHIVE_OK && ok;
  archive_write_free(w);
  struct archive *r = archive_read_new();
  archive_read_support_filter_gzip(r);
  archive_read_support_format_raw(r);
  ok = ok && archive_read_open_memory(r, packed, used) == ARCHIVE_OK && archive_read_next_header(r, &e) == ARCHIVE_OK;
  size_t got = 0;
  for (la_ssize_t n; ok && (n = archive_read_data(r, out + got, BLOCK - got)) > 0;)
    got += n;
  archive_read_free(r);
  return ok && got == BLOCK && memcmp(data, out, BLOCK) == 0;
}

static void *worker(void *arg)
{
  Bench *b = arg;
  unsigned char *data = malloc(BLOCK), *packed = malloc(BLOCK * 2), *out = malloc(BLOCK);
  for (unsigned seed = (unsigned)(size_t)&seed; !b->stop; seed++)
  {
    generate(data, BLOCK, seed);
    int ok = round_trip(data, packed, BLOCK * 2, out);
    pthread_mutex_lock(&b->lock);
    b->processed += BLOCK;
    if (!ok)
      b->error = 1;
    pthread_mutex_unlock(&b->lock);
  }
  free(data); free(packed); free(out);
  return NULL;
}

JNIEXPORT void JNICALL Java_com_ralnevex_rar_RarJni_libBenchmark(JNIEnv *env, jobject self, jobject data)
{
  Cmd c;
  cmd_init(&c, env, data);
  int threads = get_int(&c, "threads");
  if (threads < 1)
    threads = 1;
  Bench b = {0};
  pthread_mutex_init(&b.lock, NULL);
  pthread_t *ids = calloc(threads, sizeof(pthread_t));
  for (int i = 0; i < threads; i++)
    pthread_create(&ids[i], NULL, worker, &b);
  long long start = now_ms(), lastTime = start, lastBytes = 0, maxSpeed = 0;
  int reported = 0;
  while (!api_cancelled(&c))
  {
    usleep(250000);
    long long t = now_ms();
    pthread_mutex_lock(&b.lock);
    long long bytes = b.processed;
    int error = b.error;
    pthread_mutex_unlock(&b.lock);
    if (t - lastTime < 1000)
      continue;
    long long speed = (bytes - lastBytes) * 1000 / (t - lastTime) / 1024;
    if (speed > maxSpeed)
      maxSpeed = speed;
    benchmark_report(&c, bytes, speed, maxSpeed, 0);
    if (error && !reported++)
      benchmark_report(&c, bytes, speed, maxSpeed, 1);
    lastTime = t;
    lastBytes = bytes;
  }
  b.stop = 1;
  for (int i = 0; i < threads; i++)
    pthread_join(ids[i], NULL);
  free(ids);
  pthread_mutex_destroy(&b.lock);
  cmd_free(&c);
}
