/*
 * Stand-in for libemuengine.so, the native emulator engine behind com.dormevex.engine.EmuEngine.
 * The real engine cannot be had here. This one does NOT emulate a CPU: it recognises ROM files by
 * their headers, keeps the open ROM, its SRAM (.sav) and save states, checks cheat code formats,
 * and draws a picture made from the ROM's bytes, the frame count, the pressed pad bits and the
 * GB palette. Sound is silence.
 *
 * Decisions callers rely on:
 * - Paths come as "FD:<fd>:<path>": data is read/written through <fd> from offset 0 (the fd is
 *   never closed here); the <path> part gives the name and extension. A plain path is opened.
 *   A path ending in ".zip" (getROMTypeForZip) types the first entry of a zip if it is stored.
 * - Texture: RGB565, little-endian, stride = width, size getBitmapWidth/Height(0): NES 256x240,
 *   SNES 256x224, GB/GBC 160x144 (256x224 with the SGB border, the second flag of
 *   setGBCGraphicSettings as GameActivity/GbcActivity pass it; the first flag, SGB, lightens the GB
 *   picture), GBA 240x160. Only as many rows as the buffer holds are drawn. convertTexBufToBitmap
 *   wants an RGB_565 Bitmap of that size (falls back to Bitmap.setPixels when the Bitmap refuses
 *   copyPixelsFromBuffer, as Robolectric's legacy graphics does for 2-byte pixels).
 * - Frames: the 4th argument of doFrameDirect/doFrameDirect2 is the sound length in bytes that the
 *   caller wants (GameActivity passes its audio length there, 0 = no sound); a null texture means
 *   "do not draw". Result: GRAPHIC (1) if drawn | SOUND (2) if sound was written; -1 with no ROM;
 *   -100 once 3600 frames have run since openROM (licence: setSignature never accepts a key).
 * - Sound: 44100 Hz, 2 channels, 16-bit; one frame is 735 samples = 2940 bytes
 *   (getSoundBufferLength); getSoundLastWrittenSize = bytes written by the last frame.
 * - SRAM: 8 KiB, or the size of an existing <saveDir>/<rom name>.sav (up to 1 MiB), so a real save
 *   is written back whole by flushSaveRAM.
 * - State blob: "DXST", CRC32 of the ROM, frame count, SRAM size, SRAM (all little-endian).
 */
#include <jni.h>
#include <ctype.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define ROM_NES 0x01
#define ROM_SFC 0x02
#define ROM_GBC 0x04
#define ROM_GBA 0x08

#define FRAME_GRAPHIC 1
#define FRAME_SOUND 2
#define FRAME_ERROR (-1)
#define FRAME_LICENSE_ERROR (-100)
#define LICENSE_FRAMES 3600

#define SOUND_RATE 44100
#define SOUND_CHANNELS 2
#define SOUND_FRAME_BYTES ((SOUND_RATE / 60) * SOUND_CHANNELS * 2)

#define SRAM_MIN 0x2000
#define SRAM_MAX 0x100000
#define ROM_MAX (64 * 1024 * 1024)
#define HEAD_SIZE 0x200
#define MAX_CHEATS 256

static const uint8_t STATE_MAGIC[4] = { 'D', 'X', 'S', 'T' };

static struct
{
	uint8_t *rom;
	size_t romSize;
	int type;
	uint32_t crc;
	char *name, *nameExt, *path, *saveDir;
	uint8_t *sram;
	size_t sramSize;
	uint32_t frames;	/* frame count shown in the picture; reset/loadState change it */
	uint32_t runFrames;	/* frames since openROM, for the licence limit; nothing else resets it */
	char *cheats[MAX_CHEATS];
	int cheatCount;
} g;

static int gSoundEnabled = 1;
static int gLastSound = 0;
static int gSgb = 0, gSgbBorder = 0;
static int gCustomPalette = 0;
static uint32_t gPalette[4];
static JNIEnv *gEmuThreadEnv = NULL;

/* ---- files ---- */

/* An opened path: its fd, whether it was opened here (a plain path), and the path part. */
typedef struct
{
	int fd;
	int own;
	const char *path;
} RomFile;

static int openPath(const char *spec, RomFile *f, int write)
{
	f->own = 0;
	if (strncmp(spec, "FD:", 3) == 0)
	{
		char *end;
		long fd = strtol(spec + 3, &end, 10);
		if (end == spec + 3 || *end != ':' || fd < 0) return -1;
		f->fd = (int) fd;
		f->path = end + 1;
		return 0;
	}
	f->path = spec;
	f->fd = write ? open(spec, O_WRONLY | O_CREAT | O_TRUNC, 0644) : open(spec, O_RDONLY);
	f->own = 1;
	return f->fd < 0 ? -1 : 0;
}

static void closePath(RomFile *f)
{
	if (f->own && f->fd >= 0) close(f->fd);
}

static long fileSize(int fd)
{
	struct stat st;
	return fstat(fd, &st) == 0 ? (long) st.st_size : -1;
}

static long readAt(int fd, void *buf, size_t len, off_t off)
{
	size_t done = 0;
	while (done < len)
	{
		ssize_t n = pread(fd, (uint8_t *) buf + done, len - done, off + (off_t) done);
		if (n <= 0) break;
		done += (size_t) n;
	}
	return (long) done;
}

static int writeAt(int fd, const void *buf, size_t len)
{
	size_t done = 0;
	while (done < len)
	{
		ssize_t n = pwrite(fd, (const uint8_t *) buf + done, len - done, (off_t) done);
		if (n <= 0) return 0;
		done += (size_t) n;
	}
	return 1;
}

static int endsWith(const char *s, const char *suffix)
{
	size_t ls = strlen(s), lx = strlen(suffix);
	return ls >= lx && strcasecmp(s + ls - lx, suffix) == 0;
}

/* ---- ROM typing ---- */

static int typeOf(const uint8_t *d, size_t len, const char *name)
{
	static const uint8_t logo[4] = { 0xCE, 0xED, 0x66, 0x66 };
	if (len >= 4 && memcmp(d, "NES\x1A", 4) == 0) return ROM_NES;
	if (len >= 0x108 && memcmp(d + 0x104, logo, 4) == 0) return ROM_GBC;
	if (len > 0xB2 && d[0xB2] == 0x96) return ROM_GBA;
	if (endsWith(name, ".sfc") || endsWith(name, ".smc")) return ROM_SFC;
	return 0;
}

static uint32_t le32(const uint8_t *p)
{
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

static void put32(uint8_t *p, uint32_t v)
{
	p[0] = (uint8_t) v;
	p[1] = (uint8_t) (v >> 8);
	p[2] = (uint8_t) (v >> 16);
	p[3] = (uint8_t) (v >> 24);
}

/* First entry of a zip, only when stored (method 0). */
static int zipTypeOf(int fd)
{
	uint8_t h[30], d[HEAD_SIZE];
	char name[256];
	if (readAt(fd, h, sizeof(h), 0) != sizeof(h) || memcmp(h, "PK\3\4", 4) != 0
		|| (h[8] | (h[9] << 8)) != 0)
	{
		return 0;
	}
	size_t nameLen = h[26] | (h[27] << 8), extraLen = h[28] | (h[29] << 8);
	if (nameLen >= sizeof(name) || readAt(fd, name, nameLen, 30) != (long) nameLen) return 0;
	name[nameLen] = 0;
	long n = readAt(fd, d, sizeof(d), (off_t) (30 + nameLen + extraLen));
	uint32_t size = le32(h + 18);
	if ((h[6] & 0x08) == 0 && size < (uint32_t) n)
	{
		n = size;	/* the entry ends before the header window */
	}
	return typeOf(d, (size_t) n, name);
}

static int romTypeOf(JNIEnv *env, jstring jpath)
{
	RomFile f;
	int type = 0;
	const char *spec = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (spec == NULL) return 0;
	if (openPath(spec, &f, 0) == 0)
	{
		uint8_t d[HEAD_SIZE];
		int zip = endsWith(f.path, ".zip");
		long n = zip ? 0 : readAt(f.fd, d, sizeof(d), 0);
		type = zip ? zipTypeOf(f.fd) : typeOf(d, (size_t) n, f.path);
		closePath(&f);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, spec);
	return type;
}

static uint32_t crc32Of(const uint8_t *d, size_t len)
{
	uint32_t crc = 0xFFFFFFFFu;
	for (size_t i = 0; i < len; i++)
	{
		crc ^= d[i];
		for (int k = 0; k < 8; k++) crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1)));
	}
	return ~crc;
}

/* ---- open ROM state ---- */

static char *savPath(void)
{
	size_t len = strlen(g.saveDir) + strlen(g.name) + 6;
	char *p = malloc(len);
	if (p != NULL)
	{
		int slash = g.saveDir[0] != 0 && g.saveDir[strlen(g.saveDir) - 1] != '/';
		snprintf(p, len, "%s%s%s.sav", g.saveDir, slash ? "/" : "", g.name);
	}
	return p;
}

static void clearCheats(void)
{
	for (int i = 0; i < g.cheatCount; i++) free(g.cheats[i]);
	g.cheatCount = 0;
}

static void closeRom(void)
{
	clearCheats();
	free(g.rom);
	free(g.name);
	free(g.nameExt);
	free(g.path);
	free(g.saveDir);
	free(g.sram);
	memset(&g, 0, sizeof(g));
}

static void loadSram(void)
{
	char *p = savPath();
	int fd = p != NULL ? open(p, O_RDONLY) : -1;
	long size = fd >= 0 ? fileSize(fd) : 0;
	g.sramSize = size > SRAM_MIN ? (size_t) (size < SRAM_MAX ? size : SRAM_MAX) : SRAM_MIN;
	g.sram = calloc(1, g.sramSize);
	if (fd >= 0)
	{
		if (g.sram != NULL) readAt(fd, g.sram, g.sramSize, 0);
		close(fd);
	}
	free(p);
}

static int openRom(const char *spec, const char *saveDir)
{
	RomFile f;
	if (openPath(spec, &f, 0) != 0) return 0;
	long size = fileSize(f.fd);
	uint8_t *data = (size > 0 && size <= ROM_MAX) ? malloc((size_t) size) : NULL;
	int type = 0;
	if (data != NULL && readAt(f.fd, data, (size_t) size, 0) == size)
	{
		type = typeOf(data, (size_t) size, f.path);
	}
	if (type == 0)
	{
		free(data);
		closePath(&f);
		return 0;
	}
	closeRom();
	const char *base = strrchr(f.path, '/');
	base = base != NULL ? base + 1 : f.path;
	g.rom = data;
	g.romSize = (size_t) size;
	g.type = type;
	g.crc = crc32Of(data, g.romSize);
	g.path = strdup(f.path);
	g.nameExt = strdup(base);
	g.name = strdup(base);
	g.saveDir = strdup(saveDir);
	closePath(&f);
	if (g.name != NULL && strrchr(g.name, '.') != NULL) *strrchr(g.name, '.') = 0;
	if (g.path == NULL || g.nameExt == NULL || g.name == NULL || g.saveDir == NULL)
	{
		closeRom();
		return 0;
	}
	loadSram();
	if (g.sram == NULL)
	{
		closeRom();
		return 0;
	}
	return 1;
}

/* ---- picture ---- */

static void gameSize(int *w, int *h)
{
	switch (g.type)
	{
	case ROM_NES: *w = 256; *h = 240; break;
	case ROM_GBC: *w = 160; *h = 144; break;
	case ROM_GBA: *w = 240; *h = 160; break;
	default: *w = 256; *h = 224; break;	/* SNES, and no ROM */
	}
}

static void screenSize(int *w, int *h)
{
	gameSize(w, h);
	if (g.type == ROM_GBC && gSgbBorder) *w = 256, *h = 224;
}

static uint16_t rgb565(uint32_t c)
{
	uint32_t r = (c >> 16) & 0xFF, gr = (c >> 8) & 0xFF, b = c & 0xFF;
	if (g.type == ROM_GBC && gSgb)
	{
		r += (255 - r) / 4;
		gr += (255 - gr) / 4;
		b += (255 - b) / 4;
	}
	return (uint16_t) (((r >> 3) << 11) | ((gr >> 2) << 5) | (b >> 3));
}

static void palette(uint16_t pal[4])
{
	static const uint32_t base[4][4] =
	{
		{ 0x202040, 0x6060C0, 0xC08040, 0xF0F0F0 },	/* NES */
		{ 0x302030, 0x8040A0, 0x40A0C0, 0xF0E0F0 },	/* SNES */
		{ 0xE0F8D0, 0x88C070, 0x346856, 0x081820 },	/* GB, lightest first */
		{ 0x102030, 0x3070B0, 0x70C070, 0xF0F0D0 },	/* GBA */
	};
	int t = g.type == ROM_NES ? 0 : g.type == ROM_SFC ? 1 : g.type == ROM_GBC ? 2 : 3;
	/* An all-zero custom palette (the last row of GBCustomPalette) keeps the default colours. */
	int custom = t == 2 && gCustomPalette && (gPalette[0] | gPalette[1] | gPalette[2] | gPalette[3]) != 0;
	for (int i = 0; i < 4; i++) pal[i] = rgb565(custom ? gPalette[i] : base[t][i]);
}

static void fillRect(uint16_t *px, int w, int h, int x0, int y0, int rw, int rh, uint16_t c)
{
	for (int y = y0 < 0 ? 0 : y0; y < y0 + rh && y < h; y++)
	{
		for (int x = x0 < 0 ? 0 : x0; x < x0 + rw && x < w; x++) px[y * w + x] = c;
	}
}

/*
 * The ROM read as 2-bit tiles scrolling left one pixel a frame, a marker moved by the d-pad bits
 * (either pad), a bar per pressed pad bit along the bottom, a dot per cheat along the top.
 */
static void drawFrame(uint8_t *dst, size_t cap, int pad)
{
	int sw, sh, gw, gh;
	uint16_t pal[4];
	screenSize(&sw, &sh);
	gameSize(&gw, &gh);
	palette(pal);
	uint16_t *px = malloc((size_t) sw * sh * 2);
	if (px == NULL) return;
	int ox = (sw - gw) / 2, oy = (sh - gh) / 2;
	for (int i = 0; i < sw * sh; i++)
	{
		px[i] = (i / sw / 8 + i % sw / 8) & 1 ? pal[2] : pal[3];	/* SGB border checks */
	}
	for (int y = 0; y < gh; y++)
	{
		for (int x = 0; x < gw; x++)
		{
			uint32_t sx = (uint32_t) x + g.frames;
			size_t tile = ((size_t) (y >> 3) * 64 + ((sx >> 3) & 63)) * 16 + (size_t) (y & 7) * 2;
			uint8_t lo = g.rom[tile % g.romSize], hi = g.rom[(tile + 1) % g.romSize];
			int bit = 7 - (int) (sx & 7);
			px[(oy + y) * sw + ox + x] = pal[((lo >> bit) & 1) | (((hi >> bit) & 1) << 1)];
		}
	}
	int dpad = (pad | (pad >> 12)) & 0xF0;
	int step = gh / 4;
	int mx = ox + gw / 2 - 8 + ((dpad & 0x80) ? step : 0) - ((dpad & 0x40) ? step : 0);
	int my = oy + gh / 2 - 8 + ((dpad & 0x20) ? step : 0) - ((dpad & 0x10) ? step : 0);
	fillRect(px, sw, sh, mx, my, 16, 16, 0xF800);
	fillRect(px, sw, sh, mx + 4, my + 4, 8, 8, 0xFFFF);
	int barW = gw / 24;
	for (int i = 0; i < 24; i++)
	{
		if (pad & (1 << i))
		{
			fillRect(px, sw, sh, ox + i * barW, oy + gh - 10, barW - 1, 10, i < 12 ? 0x07E0 : 0x001F);
		}
	}
	for (int i = 0; i < g.cheatCount && i * 6 + 4 <= gw; i++)
	{
		fillRect(px, sw, sh, ox + i * 6 + 1, oy + 1, 4, 4, 0xFFE0);
	}
	size_t rows = cap / ((size_t) sw * 2);
	for (size_t i = 0; i < (rows < (size_t) sh ? rows : (size_t) sh) * (size_t) sw; i++)
	{
		dst[i * 2] = (uint8_t) px[i];
		dst[i * 2 + 1] = (uint8_t) (px[i] >> 8);
	}
	free(px);
}

/* Runs one frame: tex may be NULL (no drawing), snd/sndCap the sound buffer, want the bytes asked. */
static int doFrame(int pad, uint8_t *tex, size_t texCap, uint8_t *snd, size_t sndCap, int want)
{
	if (g.rom == NULL) return FRAME_ERROR;
	if (g.runFrames >= LICENSE_FRAMES) return FRAME_LICENSE_ERROR;
	g.runFrames++;
	g.frames++;
	int ret = 0;
	if (tex != NULL)
	{
		drawFrame(tex, texCap, pad);
		ret |= FRAME_GRAPHIC;
	}
	size_t len = want > 0 ? (size_t) want : 0;
	len = len < sndCap ? len : sndCap;
	len = len < SOUND_FRAME_BYTES ? len : SOUND_FRAME_BYTES;
	gLastSound = 0;
	if (gSoundEnabled && snd != NULL && len > 0)
	{
		memset(snd, 0, len);
		gLastSound = (int) len;
		ret |= FRAME_SOUND;
	}
	return ret;
}

/* ---- cheats ---- */

static int hexRun(const char *s, int n)
{
	for (int i = 0; i < n; i++) if (!isxdigit((unsigned char) s[i])) return 0;
	return 1;
}

/* XXXXXXXX, XXXX:XX .. XXXXXX:XX, XXXX-XXXX, or Game Genie style ABC-DEF[-GHI]. */
static int validLine(const char *s, size_t n)
{
	if ((n == 8 && hexRun(s, 8)) || (n == 9 && s[4] == '-' && hexRun(s, 4) && hexRun(s + 5, 4))) return 1;
	if (n >= 7 && n <= 9 && s[n - 3] == ':' && hexRun(s, (int) n - 3) && hexRun(s + n - 2, 2)) return 1;
	if (n != 7 && n != 11) return 0;
	for (size_t i = 0; i < n; i++)
	{
		int dash = i % 4 == 3;
		if (dash ? s[i] != '-' : !isalnum((unsigned char) s[i])) return 0;
	}
	return 1;
}

/* GBA: lines of "XXXXXXXX YYYYYYYY" or "XXXXXXXX YYYY"; blank lines are skipped. */
static int validGbaCode(const char *s)
{
	int lines = 0;
	while (*s != 0)
	{
		size_t n = strcspn(s, "\n");
		while (n > 0 && isspace((unsigned char) s[n - 1])) n--;
		if (n > 0)
		{
			if (!((n == 17 || n == 13) && s[8] == ' ' && hexRun(s, 8) && hexRun(s + 9, (int) n - 9)))
			{
				return 0;
			}
			lines++;
		}
		s += strcspn(s, "\n");
		s += *s == '\n';
	}
	return lines > 0;
}

static int validCheat(const char *s)
{
	if (g.rom == NULL) return 0;
	if (g.type == ROM_GBA) return validGbaCode(s);
	while (isspace((unsigned char) *s)) s++;
	size_t n = strlen(s);
	while (n > 0 && isspace((unsigned char) s[n - 1])) n--;
	return validLine(s, n);
}

/* ---- JNI ---- */

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_dormevex_engine_EmuEngine_##name

static jstring newString(JNIEnv *env, const char *s)
{
	return s != NULL ? (*env)->NewStringUTF(env, s) : NULL;
}

FN(void, closeROM)(JNIEnv *env, jclass cls) { closeRom(); }
FN(jstring, getCurROMName)(JNIEnv *env, jclass cls) { return newString(env, g.name); }
FN(jstring, getCurROMNameExt)(JNIEnv *env, jclass cls) { return newString(env, g.nameExt); }
FN(jstring, getCurROMPath)(JNIEnv *env, jclass cls) { return newString(env, g.path); }
FN(jint, getCurROMType)(JNIEnv *env, jclass cls) { return g.type; }
FN(jint, getCurROMCRC)(JNIEnv *env, jclass cls) { return (jint) g.crc; }
FN(void, setEmulationThread)(JNIEnv *env, jclass cls) { gEmuThreadEnv = env; }
FN(jfloat, getFrameRate)(JNIEnv *env, jclass cls) { return 60.0f; }
FN(jint, getSoundLastWrittenSize)(JNIEnv *env, jclass cls) { return gLastSound; }
FN(void, setSoundEnabled)(JNIEnv *env, jclass cls, jboolean on) { gSoundEnabled = on; }
FN(jboolean, isOpened)(JNIEnv *env, jclass cls) { return g.rom != NULL; }
FN(void, reset)(JNIEnv *env, jclass cls) { g.frames = 0; }
FN(jint, getSupportedRomType)(JNIEnv *env, jclass cls) { return 0x0F; }
FN(jint, getSoundSampleRate)(JNIEnv *env, jclass cls) { return SOUND_RATE; }
FN(jint, getSoundChannels)(JNIEnv *env, jclass cls) { return SOUND_CHANNELS; }
FN(jint, getSoundBufferLength)(JNIEnv *env, jclass cls) { return SOUND_FRAME_BYTES; }
FN(jint, getROMType)(JNIEnv *env, jclass cls, jstring path) { return romTypeOf(env, path); }
FN(jboolean, isROM)(JNIEnv *env, jclass cls, jstring path) { return romTypeOf(env, path) != 0; }

FN(jboolean, isROM2)(JNIEnv *env, jclass cls, jstring path, jint filter)
{
	return (romTypeOf(env, path) & filter) != 0;
}

/* No key is known, so no signature is ever accepted and the frame limit stays in force. */
FN(jboolean, setSignature)(JNIEnv *env, jclass cls, jbyteArray sig, jlong size)
{
	return JNI_FALSE;
}

FN(void, setGBCGraphicSettings)(JNIEnv *env, jclass cls, jboolean sgb, jboolean sgbBorder)
{
	gSgb = sgb;
	gSgbBorder = sgbBorder;
}

FN(void, setGBCCustomPalette)(JNIEnv *env, jclass cls, jboolean on, jint c0, jint c1, jint c2, jint c3)
{
	gCustomPalette = on;
	gPalette[0] = (uint32_t) c0;
	gPalette[1] = (uint32_t) c1;
	gPalette[2] = (uint32_t) c2;
	gPalette[3] = (uint32_t) c3;
}

FN(jint, doFrameDirect)(JNIEnv *env, jclass cls, jint pad, jobject tex, jbyteArray sound, jint len)
{
	uint8_t *t = tex != NULL ? (*env)->GetDirectBufferAddress(env, tex) : NULL;
	size_t tcap = t != NULL ? (size_t) (*env)->GetDirectBufferCapacity(env, tex) : 0;
	jbyte *s = sound != NULL ? (*env)->GetByteArrayElements(env, sound, NULL) : NULL;
	size_t scap = s != NULL ? (size_t) (*env)->GetArrayLength(env, sound) : 0;
	int ret = doFrame(pad, t, tcap, (uint8_t *) s, scap, len);
	if (s != NULL) (*env)->ReleaseByteArrayElements(env, sound, s, 0);
	return ret;
}

FN(jint, doFrameDirect2)(JNIEnv *env, jclass cls, jint pad, jobject tex, jobject sound, jint len)
{
	uint8_t *t = tex != NULL ? (*env)->GetDirectBufferAddress(env, tex) : NULL;
	size_t tcap = t != NULL ? (size_t) (*env)->GetDirectBufferCapacity(env, tex) : 0;
	uint8_t *s = sound != NULL ? (*env)->GetDirectBufferAddress(env, sound) : NULL;
	size_t scap = s != NULL ? (size_t) (*env)->GetDirectBufferCapacity(env, sound) : 0;
	return doFrame(pad, t, tcap, s, scap, len);
}

FN(jint, getROMSize)(JNIEnv *env, jclass cls, jstring jpath)
{
	RomFile f;
	long size = 0;
	const char *spec = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (spec != NULL && openPath(spec, &f, 0) == 0)
	{
		size = fileSize(f.fd);
		closePath(&f);
	}
	if (spec != NULL) (*env)->ReleaseStringUTFChars(env, jpath, spec);
	return size > 0 ? (jint) size : 0;
}

FN(jboolean, openROM)(JNIEnv *env, jclass cls, jstring jpath, jstring jsave)
{
	const char *spec = (*env)->GetStringUTFChars(env, jpath, NULL);
	const char *save = jsave != NULL ? (*env)->GetStringUTFChars(env, jsave, NULL) : NULL;
	int ok = spec != NULL && save != NULL && openRom(spec, save);
	if (spec != NULL) (*env)->ReleaseStringUTFChars(env, jpath, spec);
	if (save != NULL) (*env)->ReleaseStringUTFChars(env, jsave, save);
	return ok;
}

FN(void, flushSaveRAM)(JNIEnv *env, jclass cls)
{
	char *p = g.rom != NULL ? savPath() : NULL;
	int fd = p != NULL ? open(p, O_WRONLY | O_CREAT | O_TRUNC, 0644) : -1;
	if (fd >= 0)
	{
		writeAt(fd, g.sram, g.sramSize);
		close(fd);
	}
	free(p);
}

FN(jboolean, saveState)(JNIEnv *env, jclass cls, jstring jpath)
{
	RomFile f;
	int ok = 0;
	const char *spec = g.rom != NULL ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
	if (spec == NULL) return JNI_FALSE;
	uint8_t *blob = malloc(16 + g.sramSize);
	if (blob != NULL && openPath(spec, &f, 1) == 0)
	{
		memcpy(blob, STATE_MAGIC, 4);
		put32(blob + 4, g.crc);
		put32(blob + 8, g.frames);
		put32(blob + 12, (uint32_t) g.sramSize);
		memcpy(blob + 16, g.sram, g.sramSize);
		ok = writeAt(f.fd, blob, 16 + g.sramSize);
		closePath(&f);
	}
	free(blob);
	(*env)->ReleaseStringUTFChars(env, jpath, spec);
	return ok;
}

/* Refused for another ROM's state (CRC), a bad magic or an SRAM of another size. */
FN(jboolean, loadState)(JNIEnv *env, jclass cls, jstring jpath)
{
	RomFile f;
	int ok = 0;
	uint8_t h[16];
	const char *spec = g.rom != NULL ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
	if (spec == NULL) return JNI_FALSE;
	if (openPath(spec, &f, 0) == 0)
	{
		if (readAt(f.fd, h, 16, 0) == 16 && memcmp(h, STATE_MAGIC, 4) == 0
			&& le32(h + 4) == g.crc && le32(h + 12) == g.sramSize)
		{
			uint8_t *sram = malloc(g.sramSize);
			if (sram != NULL && readAt(f.fd, sram, g.sramSize, 16) == (long) g.sramSize)
			{
				memcpy(g.sram, sram, g.sramSize);
				g.frames = le32(h + 8);
				ok = 1;
			}
			free(sram);
		}
		closePath(&f);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, spec);
	return ok;
}

/*
 * Copies the texture with pixels laid out at the Bitmap's width, for a Bitmap that refuses
 * copyPixelsFromBuffer (Robolectric's legacy graphics takes only 4-byte pixels): Bitmap.setPixels.
 */
static int setPixelsFrom(JNIEnv *env, jclass bmpCls, jobject bmp, const uint8_t *src, size_t cap)
{
	jmethodID getW = (*env)->GetMethodID(env, bmpCls, "getWidth", "()I");
	jmethodID getH = (*env)->GetMethodID(env, bmpCls, "getHeight", "()I");
	jmethodID set = (*env)->GetMethodID(env, bmpCls, "setPixels", "([IIIIIII)V");
	if (src == NULL || getW == NULL || getH == NULL || set == NULL) return 0;
	jint w = (*env)->CallIntMethod(env, bmp, getW), h = (*env)->CallIntMethod(env, bmp, getH);
	size_t n = (size_t) w * (size_t) h;
	jint *argb = calloc(n > 0 ? n : 1, sizeof(jint));
	jintArray arr = argb != NULL ? (*env)->NewIntArray(env, (jsize) n) : NULL;
	for (size_t i = 0; arr != NULL && i < n && i * 2 + 1 < cap; i++)
	{
		uint32_t c = src[i * 2] | (src[i * 2 + 1] << 8), r = c >> 11, gr = (c >> 5) & 63, b = c & 31;
		argb[i] = (jint) (0xFF000000u | (r << 19 | (r >> 2) << 16) | (gr << 10 | (gr >> 4) << 8) | (b << 3 | b >> 2));
	}
	if (arr != NULL)
	{
		(*env)->SetIntArrayRegion(env, arr, 0, (jsize) n, argb);
		(*env)->CallVoidMethod(env, bmp, set, arr, 0, w, 0, 0, w, h);
		(*env)->DeleteLocalRef(env, arr);
	}
	free(argb);
	return arr != NULL && !(*env)->ExceptionCheck(env);
}

/* Rewinds the buffer and hands it to Bitmap.copyPixelsFromBuffer; false on no ROM or an error. */
FN(jboolean, convertTexBufToBitmap)(JNIEnv *env, jclass cls, jobject buf, jobject bmp)
{
	if (g.rom == NULL || buf == NULL || bmp == NULL) return JNI_FALSE;
	jclass bufCls = (*env)->FindClass(env, "java/nio/Buffer");
	jclass bmpCls = (*env)->GetObjectClass(env, bmp);
	jmethodID rewind = bufCls != NULL ? (*env)->GetMethodID(env, bufCls, "rewind", "()Ljava/nio/Buffer;") : NULL;
	jmethodID copy = bmpCls != NULL ? (*env)->GetMethodID(env, bmpCls, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V") : NULL;
	int ok = 0;
	if (rewind != NULL && copy != NULL)
	{
		jobject self = (*env)->CallObjectMethod(env, buf, rewind);
		if (self != NULL) (*env)->DeleteLocalRef(env, self);
		if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, bmp, copy, buf);
		ok = !(*env)->ExceptionCheck(env);
		(*env)->ExceptionClear(env);
		if (!ok)
		{
			uint8_t *src = (*env)->GetDirectBufferAddress(env, buf);
			ok = setPixelsFrom(env, bmpCls, bmp, src, src != NULL ? (size_t) (*env)->GetDirectBufferCapacity(env, buf) : 0);
		}
	}
	(*env)->ExceptionClear(env);
	if (bufCls != NULL) (*env)->DeleteLocalRef(env, bufCls);
	if (bmpCls != NULL) (*env)->DeleteLocalRef(env, bmpCls);
	return ok;
}

FN(jint, getBitmapWidth)(JNIEnv *env, jclass cls, jint type)
{
	int w, h;
	switch (type)
	{
	case 0: screenSize(&w, &h); return w;
	case 1: gameSize(&w, &h); return w;
	case 2: return 160;
	case 3: return 256;
	}
	return 0;
}

FN(jint, getBitmapHeight)(JNIEnv *env, jclass cls, jint type)
{
	int w, h;
	switch (type)
	{
	case 0: screenSize(&w, &h); return h;
	case 1: gameSize(&w, &h); return h;
	case 2: return 144;
	case 3: return 240;
	}
	return 0;
}

static int withCode(JNIEnv *env, jstring jcode, int add)
{
	const char *code = jcode != NULL ? (*env)->GetStringUTFChars(env, jcode, NULL) : NULL;
	if (code == NULL) return 0;
	int ok = validCheat(code);
	if (ok && add)
	{
		char *copy = g.cheatCount < MAX_CHEATS ? strdup(code) : NULL;
		ok = copy != NULL;
		if (ok) g.cheats[g.cheatCount++] = copy;
	}
	(*env)->ReleaseStringUTFChars(env, jcode, code);
	return ok;
}

FN(jboolean, isValidCheatCode)(JNIEnv *env, jclass cls, jstring code) { return withCode(env, code, 0); }
FN(jboolean, addCheatCode)(JNIEnv *env, jclass cls, jstring code) { return withCode(env, code, 1); }
FN(void, clearCheatCode)(JNIEnv *env, jclass cls) { clearCheats(); }
