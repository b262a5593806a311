/*
 * Reads and writes the clustered container used for GPX files, with native libraries doing
 * extraction and compression. On read, the whole stream is buffered and passed to
 * extractGPIFFromCFS, and a null result or I/O error is returned as null. On write,
 * createGPXFromFiles lays out 4 KB clusters: "BCFS" magic, an allocation bitmap, a root entry,
 * then one entry cluster plus data clusters per file. The result is then compressed natively and
 * prefixed with "BCFZ" and the uncompressed size.
 */
package com.prilevio.guitarpro.filesystem;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Filesystem Class for handling CFS
 */
public class Filesystem {
    static {
        // Runs once when the class loads, so both native methods are bound before any instance can
        // call them.
        try {
            System.loadLibrary("nativeDecompress");
            System.loadLibrary("nativeCompress");
        } catch ( ExceptionInInitializerError e ) {
            Log.e("FileSystem", e.getMessage());
        }
    }

    private final int BAD_CLUSTER = -1;
    public String getGPIFContentOfGPXFile(InputStream is) {

        try {
            byte [] buffer = readAll(is);

            byte [] decompressedData = extractGPIFFromCFS(buffer);
            if ( decompressedData == null ) {
                return null;
            }

            // Decodes with the platform default charset.
            return new String(decompressedData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public InputStream getGPIFStreamOfGPXFile(InputStream is) {
        try {
            byte [] buffer = readAll(is);

            byte [] decompressedData = extractGPIFFromCFS(buffer);
            if ( decompressedData == null ) {
                return null;
            }

            return new ByteArrayInputStream(decompressedData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    private byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 4096-byte chunks until read returns -1, collecting everything in memory; the
        // stream is left open.
        byte [] chunk = new byte[4096];
        int n;
        while ( (n = is.read(chunk)) != -1 ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private native byte[] extractGPIFFromCFS(byte[] data);
    private native byte[] compress(byte[] data);

    /**
     * Writes each character's low byte followed by a 0 terminator, so the array needs room for
     * length + 1 bytes from start; no length limit is applied here.
     */
    private void writeStringInArray(byte [] array, int start, String str) {
        int destIndex = start;
        for ( int k = 0 ; k < str.length() ; ++k ) {
            array[destIndex] = (byte)str.charAt(k);
            destIndex++;
        }
        array[destIndex] = 0;
    }

    /**
     * Little-endian: 0x12345678 becomes 78 56 34 12.
     */
    private void writeIntInArray(byte [] array, int start, int value) {
        array[start] = (byte)(value & 0xff);
        array[start + 1] = (byte)((value >> 8) & 0xff);
        array[start + 2] = (byte)((value >> 16) & 0xff);
        array[start + 3] = (byte)((value >> 24) & 0xff);
    }

    private void copyDataInArray( byte [] dst, int dstStart, byte [] src, int copyStart, int copyLen) {
        int destIndex = dstStart;
        for (int  j = 0 ; j < copyLen; ++j ) {
            dst[destIndex] = src[copyStart + j];
            destIndex++;
        }
    }

    private int clusterCountForSize(int size) {
        int clusterSize = 4 * 1024;
        // Ceiling division by 4096: 0 gives 0, 4096 gives 1, 4097 gives 2.
        int count = (size + clusterSize - 1)/ clusterSize;
        return count;
    }

    private byte [] createDataClustersFromBytes(byte[] data, int geenralID, String name, int firstCluster, int parent) {
        int clusterSize = 4 * 1024;
        int clusterCount = clusterCountForSize(data.length);
        // One extra cluster holds the entry header (ID at 0, name at 4, parent at 136, size at
        // 140, cluster list from 148); data starts at 4096. Example: 5000 bytes with firstCluster
        // 3 gives data clusters 4 and 5 in a 12288-byte array. The cluster list stays within the
        // header only while count ≤ 987.
        byte [] filesystemData = new byte[clusterSize * (clusterCount + 1)];

        // GENERAL ID, 32 bits
        writeIntInArray(filesystemData, 0, geenralID);

        // NAME, 128 bytes
        writeStringInArray(filesystemData, 4, name);

        // unused field?, 32 bits
        writeIntInArray(filesystemData, 132, 0);

        // PARENT, 32 bits
        writeIntInArray(filesystemData, 136, parent);

        // SIZE, 32 bits
        writeIntInArray(filesystemData, 140, data.length);

        // unused field?, 32 bits
        writeIntInArray(filesystemData, 144, 0);

        // CLUSTER IDs for DATA, 32*nb clusters
        for ( int i = 0 ; i < clusterCount ; ++i ) {
            writeIntInArray(filesystemData, 148 + i * 4, firstCluster + i + 1);
        }

        System.arraycopy(data, 0, filesystemData, 4096 ,  data.length);

        return filesystemData;
    }

    public byte [] createGPXFromFiles(Map <String, byte[]> files ) {
        byte [] CFS_MAGICK = {'B', 'C', 'F', 'S'};

        byte [] descriptionDatas = new byte[4096];
        for ( int i = 0 ; i < 4096 ; ++i ) {
            // All bits start set; cleared bits mark clusters in use.
            descriptionDatas[i] = (byte) 0xff;
        }

        byte [] rootFileData = new byte[files.size() * 4];
        // Cluster 0 holds the bitmap and clusters 1 and 2 the root entry and its data (up to 1024
        // files), so the first file entry is cluster 3. Two files of 5000 and 100 bytes get
        // entries 3 and 6 and end the count at 8.
        int sectorsToTOCdata = 3;

        int currentIndexInRootFile = 0;
        // Both loops iterate keySet, so they rely on the same iteration order for the unmodified
        // map.
        for ( String name : files.keySet() ) {
            byte[] data = files.get(name);
            writeIntInArray(rootFileData, currentIndexInRootFile, sectorsToTOCdata);
            currentIndexInRootFile+=4;
            
            sectorsToTOCdata += clusterCountForSize(data.length) + 1;
        }

        byte [] rootFileClusters = createDataClustersFromBytes(rootFileData, 1, "/", 1, 1);

        // The extra 4 bytes are the "BCFS" magic, which shifts every cluster by 4; 8 clusters give
        // 32772 bytes.
        int sizeFileSystem = 4 * 1024 * sectorsToTOCdata + 4;
        byte [] filesystemUncompressedData = new byte[sizeFileSystem];

        // mark the used clusters in the allocation bitmap
        for ( int k = 0 ; k < sectorsToTOCdata ; ++k ) {
            // Cluster k maps to byte k >> 3, bit k & 7: cluster 9 clears bit 1 of byte 1. The
            // 4096-byte bitmap covers 32768 clusters.
            descriptionDatas[k >> 3] &= ~(1 << (k & 0x7));
        }

        System.arraycopy(CFS_MAGICK, 0, filesystemUncompressedData, 0, 4);
        System.arraycopy(descriptionDatas, 0, filesystemUncompressedData, 4, descriptionDatas.length);
        System.arraycopy(rootFileClusters, 0, filesystemUncompressedData, 4+4096, rootFileClusters.length);

        // Tracks each file's entry cluster, starting at 3 to match the numbers written into the
        // root data.
        int tmp = 3;

        for ( String name : files.keySet() ) {
            byte[] data = files.get(name);
            byte[] fileClusters = createDataClustersFromBytes(data, 2, name, tmp, 1);

            System.arraycopy(fileClusters, 0, filesystemUncompressedData,  tmp * 4096 + 4, fileClusters.length);
            // Advances by the entry cluster plus the file's data clusters, matching the increment
            // in the first loop.
            tmp += fileClusters.length / (4 * 1024);
        }

        byte[] compressed = compress(filesystemUncompressedData);
        byte [] filesystemHeaderData = new byte[8];
        filesystemHeaderData[0] = 'B';
        filesystemHeaderData[1] = 'C';
        filesystemHeaderData[2] = 'F';
        filesystemHeaderData[3] = 'Z';
        // The header stores the uncompressed size little-endian after "BCFZ", ahead of the
        // compressed bytes.
        writeIntInArray(filesystemHeaderData, 4, sizeFileSystem);

        byte [] allData = new byte [filesystemHeaderData.length + compressed.length];

        System.arraycopy(filesystemHeaderData, 0, allData, 0, filesystemHeaderData.length);
        System.arraycopy(compressed, 0, allData, filesystemHeaderData.length, compressed.length);

        return allData;
    }
}
