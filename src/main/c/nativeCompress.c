/*
 * Writes the bit stream that follows "BCFZ" and the size in a GPX file (read back by
 * nativeDecompress.c): a flag bit, then either a back-reference (1: word size in 4 bits, then
 * offset and length in that many bits, least significant bit first) or a literal run (0: count
 * of 1 to 3 in 2 bits, least significant bit first, then the bytes). Bits fill each byte from
 * its most significant bit.
 *
 * Matches are found through a hash of the next 3 bytes, chained over the positions where a token
 * starts. A reference copies min(offset, length) bytes, so its length never exceeds its offset.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define HASH_SIZE 65536
#define MAX_DISTANCE 32767
#define MIN_MATCH 4
#define CHAIN_DEPTH 32

typedef struct {
	unsigned char *data;
	size_t capacity;
	size_t bit;
} BitWriter;

static int writeBit(BitWriter *writer, int value) {
	size_t byteIndex = writer->bit >> 3;
	if (byteIndex >= writer->capacity) {
		size_t capacity = writer->capacity * 2;
		unsigned char *data = realloc(writer->data, capacity);
		if (data == NULL) {
			return 0;
		}
		memset(data + writer->capacity, 0, capacity - writer->capacity);
		writer->data = data;
		writer->capacity = capacity;
	}
	if (value) {
		writer->data[byteIndex] |= (unsigned char) (0x80 >> (writer->bit & 7));
	}
	writer->bit++;
	return 1;
}

static int writeBits(BitWriter *writer, unsigned long value, int count) {
	int i;
	for (i = count - 1; i >= 0; --i) {
		if (!writeBit(writer, (int) ((value >> i) & 1))) {
			return 0;
		}
	}
	return 1;
}

static int writeBitsReversed(BitWriter *writer, unsigned long value, int count) {
	int i;
	for (i = 0; i < count; ++i) {
		if (!writeBit(writer, (int) ((value >> i) & 1))) {
			return 0;
		}
	}
	return 1;
}

static int bitLength(unsigned long value) {
	int bits = 0;
	while (value != 0) {
		bits++;
		value >>= 1;
	}
	return bits;
}

static unsigned int hash3(const unsigned char *p) {
	return (((unsigned int) p[0] << 16) ^ ((unsigned int) p[1] << 8) ^ p[2]) * 2654435761u >> 16;
}

/* Emits the pending literals in runs of at most 3 bytes. */
static int flushLiterals(BitWriter *writer, const unsigned char *data, size_t from, size_t to) {
	while (from < to) {
		size_t run = to - from < 3 ? to - from : 3;
		size_t i;
		if (!writeBit(writer, 0) || !writeBitsReversed(writer, run, 2)) {
			return 0;
		}
		for (i = 0; i < run; ++i) {
			if (!writeBits(writer, data[from + i], 8)) {
				return 0;
			}
		}
		from += run;
	}
	return 1;
}

static unsigned char *compress(const unsigned char *data, size_t length, size_t *outLength) {
	BitWriter writer;
	long *head = malloc(HASH_SIZE * sizeof(long));
	long *previous = malloc((length > 0 ? length : 1) * sizeof(long));
	size_t pos = 0, literalStart = 0, i;
	int ok = 1;

	writer.capacity = length / 2 + 64;
	writer.data = calloc(writer.capacity, 1);
	writer.bit = 0;
	if (head == NULL || previous == NULL || writer.data == NULL) {
		free(head);
		free(previous);
		free(writer.data);
		return NULL;
	}
	for (i = 0; i < HASH_SIZE; ++i) {
		head[i] = -1;
	}

	while (ok && pos < length) {
		size_t bestLength = 0, bestOffset = 0;
		if (pos + 3 <= length) {
			unsigned int h = hash3(data + pos);
			long candidate = head[h];
			int depth = 0;
			while (candidate >= 0 && depth < CHAIN_DEPTH && pos - (size_t) candidate <= MAX_DISTANCE) {
				size_t offset = pos - (size_t) candidate;
				size_t limit = length - pos;
				size_t matched = 0;
				if (limit > offset) {
					limit = offset;
				}
				if (limit > MAX_DISTANCE) {
					limit = MAX_DISTANCE;
				}
				while (matched < limit && data[candidate + matched] == data[pos + matched]) {
					matched++;
				}
				if (matched > bestLength) {
					bestLength = matched;
					bestOffset = offset;
				}
				candidate = previous[candidate];
				depth++;
			}
			previous[pos] = head[h];
			head[h] = (long) pos;
		}
		if (bestLength >= MIN_MATCH) {
			int wordSize = bitLength(bestOffset > bestLength ? bestOffset : bestLength);
			ok = flushLiterals(&writer, data, literalStart, pos)
					&& writeBit(&writer, 1)
					&& writeBits(&writer, (unsigned long) wordSize, 4)
					&& writeBitsReversed(&writer, bestOffset, wordSize)
					&& writeBitsReversed(&writer, bestLength, wordSize);
			pos += bestLength;
			literalStart = pos;
		} else {
			pos++;
		}
	}
	if (ok) {
		ok = flushLiterals(&writer, data, literalStart, length);
	}
	free(head);
	free(previous);
	if (!ok) {
		free(writer.data);
		return NULL;
	}
	*outLength = (writer.bit + 7) >> 3;
	return writer.data;
}

JNIEXPORT jbyteArray JNICALL Java_com_prilevio_guitarpro_filesystem_Filesystem_compress(JNIEnv *env, jobject self, jbyteArray data) {
	jsize length;
	jbyte *bytes;
	unsigned char *compressed;
	size_t compressedLength = 0;
	jbyteArray result = NULL;

	if (data == NULL) {
		return NULL;
	}
	length = (*env)->GetArrayLength(env, data);
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (bytes == NULL) {
		return NULL;
	}
	compressed = compress((const unsigned char *) bytes, (size_t) length, &compressedLength);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

	if (compressed != NULL) {
		result = (*env)->NewByteArray(env, (jsize) compressedLength);
		if (result != NULL) {
			(*env)->SetByteArrayRegion(env, result, 0, (jsize) compressedLength, (const jbyte *) compressed);
		}
		free(compressed);
	}
	return result;
}
