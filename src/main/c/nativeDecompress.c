/*
 * Reads a GPX file: "BCFZ", the uncompressed size (u32 little-endian), then a bit stream that
 * expands to a "BCFS" container. Returns the bytes of the container's "score.gpif" entry, or NULL
 * when the data is not such a file or the entry is missing.
 *
 * Bit stream (bits read from the most significant bit of each byte): a flag bit, then
 *   1: a back-reference: word size (4 bits), then offset and length of that many bits each,
 *      least significant bit first; copies min(offset, length) bytes from offset bytes back.
 *   0: a literal run: count (2 bits, least significant bit first), then that many bytes.
 *
 * Container (after the 4-byte "BCFS"): 4096-byte clusters. A file descriptor cluster holds its
 * type (u32, 2 = file) at 0, its name (NUL-terminated) at 4, its size at 140 and, from 148, the
 * indexes of its data clusters, ended by 0.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define CLUSTER_SIZE 4096
#define NAME_OFFSET 4
#define NAME_LENGTH 128
#define SIZE_OFFSET 140
#define CLUSTERS_OFFSET 148
#define FILE_TYPE 2

typedef struct {
	const unsigned char *data;
	size_t length;
	size_t bit;
} BitReader;

/* -1 once the stream is exhausted. */
static int readBit(BitReader *reader) {
	size_t byteIndex = reader->bit >> 3;
	int value;
	if (byteIndex >= reader->length) {
		return -1;
	}
	value = (reader->data[byteIndex] >> (7 - (reader->bit & 7))) & 1;
	reader->bit++;
	return value;
}

static long readBits(BitReader *reader, int count) {
	long value = 0;
	int i;
	for (i = 0; i < count; ++i) {
		int bit = readBit(reader);
		if (bit < 0) {
			return -1;
		}
		value = (value << 1) | bit;
	}
	return value;
}

static long readBitsReversed(BitReader *reader, int count) {
	long value = 0;
	int i;
	for (i = 0; i < count; ++i) {
		int bit = readBit(reader);
		if (bit < 0) {
			return -1;
		}
		value |= (long) bit << i;
	}
	return value;
}

static unsigned int readU32(const unsigned char *p) {
	return (unsigned int) p[0] | ((unsigned int) p[1] << 8) | ((unsigned int) p[2] << 16) | ((unsigned int) p[3] << 24);
}

/*
 * Expands the stream into a buffer of the announced size. The output ends where the stream ends
 * if that comes first; *outLength gets the bytes produced. NULL on a bad back-reference.
 */
static unsigned char *decompress(const unsigned char *data, size_t length, size_t expected, size_t *outLength) {
	BitReader reader = { data, length, 0 };
	unsigned char *out = malloc(expected > 0 ? expected : 1);
	size_t pos = 0;

	if (out == NULL) {
		return NULL;
	}
	while (pos < expected) {
		int flag = readBit(&reader);
		if (flag < 0) {
			break;
		}
		if (flag == 1) {
			long wordSize = readBits(&reader, 4);
			long offset = wordSize < 0 ? -1 : readBitsReversed(&reader, (int) wordSize);
			long size = offset < 0 ? -1 : readBitsReversed(&reader, (int) wordSize);
			size_t count, i;
			if (size < 0) {
				break;
			}
			if (offset == 0 || (size_t) offset > pos) {
				free(out);
				return NULL;
			}
			count = (size_t) (size < offset ? size : offset);
			if (count > expected - pos) {
				count = expected - pos;
			}
			for (i = 0; i < count; ++i) {
				out[pos + i] = out[pos - (size_t) offset + i];
			}
			pos += count;
		} else {
			long count = readBitsReversed(&reader, 2);
			long i;
			if (count < 0) {
				break;
			}
			for (i = 0; i < count && pos < expected; ++i) {
				long value = readBits(&reader, 8);
				if (value < 0) {
					break;
				}
				out[pos++] = (unsigned char) value;
			}
		}
	}
	*outLength = pos;
	return out;
}

/*
 * Walks the clusters of the container (without its magic) and copies out the named file.
 * Clusters already listed as data of a file seen earlier are not read as descriptors.
 */
static unsigned char *findFile(const unsigned char *fs, size_t length, const char *name, size_t *fileLength) {
	size_t clusterCount = length / CLUSTER_SIZE;
	unsigned char *isData = calloc(clusterCount > 0 ? clusterCount : 1, 1);
	size_t cluster;

	if (isData == NULL) {
		return NULL;
	}
	for (cluster = 1; cluster < clusterCount; ++cluster) {
		const unsigned char *entry = fs + cluster * CLUSTER_SIZE;
		size_t size, slot, copied = 0;
		int wanted;
		unsigned char *out = NULL;

		if (isData[cluster] || readU32(entry) != FILE_TYPE) {
			continue;
		}
		wanted = memchr(entry + NAME_OFFSET, 0, NAME_LENGTH) != NULL
				&& strcmp((const char *) entry + NAME_OFFSET, name) == 0;
		size = readU32(entry + SIZE_OFFSET);
		if (wanted) {
			if (size > length) {
				break;
			}
			out = malloc(size > 0 ? size : 1);
			if (out == NULL) {
				break;
			}
		}
		for (slot = CLUSTERS_OFFSET; slot + 4 <= CLUSTER_SIZE; slot += 4) {
			unsigned int dataCluster = readU32(entry + slot);
			if (dataCluster == 0 || dataCluster >= clusterCount) {
				break;
			}
			isData[dataCluster] = 1;
			if (wanted && copied < size) {
				size_t chunk = size - copied < CLUSTER_SIZE ? size - copied : CLUSTER_SIZE;
				memcpy(out + copied, fs + (size_t) dataCluster * CLUSTER_SIZE, chunk);
				copied += chunk;
			}
		}
		if (wanted) {
			free(isData);
			if (copied < size) {
				free(out);
				return NULL;
			}
			*fileLength = size;
			return out;
		}
	}
	free(isData);
	return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_prilevio_guitarpro_filesystem_Filesystem_extractGPIFFromCFS(JNIEnv *env, jobject self, jbyteArray data) {
	jsize length;
	jbyte *bytes;
	unsigned char *container = NULL, *gpif = NULL;
	size_t containerLength = 0, gpifLength = 0;
	jbyteArray result = NULL;

	if (data == NULL) {
		return NULL;
	}
	length = (*env)->GetArrayLength(env, data);
	if (length < 8) {
		return NULL;
	}
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (bytes == NULL) {
		return NULL;
	}
	if (memcmp(bytes, "BCFZ", 4) == 0) {
		container = decompress((const unsigned char *) bytes + 8, (size_t) length - 8,
				readU32((const unsigned char *) bytes + 4), &containerLength);
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

	if (container != NULL && containerLength >= 4 && memcmp(container, "BCFS", 4) == 0) {
		gpif = findFile(container + 4, containerLength - 4, "score.gpif", &gpifLength);
	}
	free(container);

	if (gpif != NULL) {
		result = (*env)->NewByteArray(env, (jsize) gpifLength);
		if (result != NULL) {
			(*env)->SetByteArrayRegion(env, result, 0, (jsize) gpifLength, (const jbyte *) gpif);
		}
		free(gpif);
	}
	return result;
}
