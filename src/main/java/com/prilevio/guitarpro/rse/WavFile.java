package com.prilevio.guitarpro.rse;

import android.util.Pair;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Parses a RIFF/WAVE image held in memory: 16-bit PCM samples, cue points, labels, ltxt region
 * lengths and smpl loops. All reads go through a cursor over _fileDatas.
 */
public class WavFile {

    public enum Compression {
        PCM (0x01),
        OFLC(0x4243);

        private int value;
        Compression(final int value) {
            this.value = value;
        }
        public int value() {
            return this.value;
        }
    }


    private static byte[]            byteBuffer = new byte[8];
    private WAVEfmt                  _format    = new WAVEfmt();
    private WAVESampler              _sampler   = new WAVESampler();
    private Vector<WAVELabel>        _labels    = new Vector<WAVELabel>();
    private Vector<WAVECuePoint>     _points    = new Vector<WAVECuePoint>();
    private Vector<Pair<Integer,Integer>> _loops = new Vector<Pair<Integer, Integer>>();
    private SparseIntArray           _regions   = new SparseIntArray();
    private int                      _nbSamples = 0;
    private short[]                  _datas     = null;
    private boolean                  _hasLoop   = false;
    private String                   _filename  = null;

    private byte[]  _fileDatas = null;
    private int     _fileDataIndex = 0;

    /**
     * Constructor of the WaveFile class, loads the WaveFile, the loops and cue points.
     * @param datas Content of the wave file to load.
     */
    public WavFile(byte[] datas) {
        try {
            parseMemory(datas);
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse failure reaches the caller as an IllegalArgumentException, with the
            // original exception as its cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Copies up to size*count bytes from the read cursor, stopping at the end of the buffer. On a
     * short read, the rest of the buffer keeps its previous contents. Returns the number of
     * records read before the data ran out.
     */
    private int wav_fread(byte[] buffer, int size, int count) {
        int e = 0, d = 0, pos = 0;

        for(e=0;e<count;++e) {
            d = Math.min(size*count, (_fileDatas.length-_fileDataIndex));
            if (d <= 0){
                return e;
            }

            int index = 0;
            while (index < d) {
                buffer[pos] = _fileDatas[_fileDataIndex++];
                index++;
                pos++;
            }
        }

        return count;
    }

    private byte wav_readByte() {
        wav_fread(byteBuffer, 1, 1);
        short ret = byteBuffer[0];
        return (byte) ret;
    }

    private short wav_readShort() {
        wav_fread(byteBuffer, 2, 1);
        short ret = 0;
        // The low byte is masked so a value of 0x80 or more does not fill the high bits with ones.
        // For example, bytes 0x34 0x12 give 0x1234.
        ret |= (byteBuffer[0] & 0x00FF);
        ret |= (byteBuffer[1] & 0xFF) << 8;
        return ret;
    }

    private int wav_readInt() {
        wav_fread(byteBuffer, 4, 1);
        int ret = 0;
        ret |= (byteBuffer[0] & 0x000000FF);
        // Masking after each shift drops the sign extension a byte with its top bit set would
        // spread into higher bits. For example, bytes 0x10 0x20 0x30 0x40 give 0x40302010; the
        // last byte's top bit becomes the sign of the result.
        ret |= (byteBuffer[1] <<  8) & 0x0000FFFF;
        ret |= (byteBuffer[2] << 16) & 0x00FFFFFF;
        ret |= (byteBuffer[3] << 24) & 0xFFFFFFFF;
        return ret;
    }

    private enum Whence {
        SEEK_SET,
        SEEK_CUR,
        SEEK_END
    }
    /**
     * Moves the cursor, clamped to [0, length], and returns the position it had before the move.
     */
    private int wav_fseek( long off, Whence wh) {
        int pred = _fileDataIndex;
        switch (wh) {
            case SEEK_SET :
                _fileDataIndex = (int) Math.min(Math.max(0, off), _fileDatas.length);
                break;
            case SEEK_CUR :
                _fileDataIndex = (int) Math.min(Math.max(0, _fileDataIndex+off), _fileDatas.length);
                break;
            case SEEK_END :
                _fileDataIndex = (int) Math.min(Math.max(0, _fileDatas.length-off), _fileDatas.length);
                break;
            default:
                break;
        }

        return pred;
    }

    private int wav_ftell() {
        return _fileDataIndex;
    }

    //------------------------------------------------------------------------
    // Compares the first n bytes of str1 with the characters of str2.
    //
    // Returns:
    //   true if they differ, false if they match.
    //------------------------------------------------------------------------
    private boolean strncmp(byte[] str1, String str2, int n) {
        // str1 must hold at least n bytes and str2 at least n chars.
        for (int index=0; index < n; ++index) {
            if (str1[index] != str2.charAt(index)) {
                return true;
            }
        }
        return false;
    }


    public class WAVEchunk {
        byte name[] = new byte[4];
        int size;
    };

    public class WAVEheader {
        WAVEchunk chunk = new WAVEchunk();
        byte      magic[] = new byte[4];
    }

    public class WAVEfmt {
        WAVEchunk chunk = new WAVEchunk();
        short compression;
        short chans;
        int   rate;
        int   bytesPerSeconds;
        short blockAlign;
        short significantBits;
    }

    public class WAVECuePoint {
        int   id;
        int   position;
        int   dataChunkID;
        int   dataOffset;
        int   blockOffset;
        int   sampleOffset;
    }

    public class WAVELabel {
        int    cuepoint;
        String name = "";
    }

    public class WAVESampler {
        int               manufacturer;
        int               product;
        int               samplePeriod;
        int               MIDIUnityNote;
        int               MIDIPitchFraction;
        int               SMPTEFormat;
        int               SMPTEOffset;
        int               numSampleLoops;
        int               sampleData;

        List<WAVELoop> loops = new ArrayList<WAVELoop>();
    }

    public class WAVELoop {
        int               cueID;
        int               type;
        int               start;
        int               end;
        int               fraction;
        int               playCount;
    }

    /**
     * Parse the wave file data, with its samples, labels, cue points and loops.
     * @throws Exception if the RIFF, WAVE or fmt headers cannot be parsed
     */
    private void parseMemory(byte[] memory) throws Exception {

        WAVEheader eheader = new WAVEheader();
        WAVEchunk  echunk;
        int        startpos;
        short      s;

        // Read wave file
        _fileDatas = memory;
        _fileDataIndex = 0;

        // Read header
        wav_fread(eheader.chunk.name, 4, 1);
        eheader.chunk.size = wav_readInt();
        wav_fread( eheader.magic, 4, 1);

        // Error checking
        if (strncmp(eheader.chunk.name,"RIFF",4)) {
            throw new Exception("Cannot parse RIFF");
        }

        if (strncmp(eheader.magic, "WAVE", 4)) {
            throw new Exception("Cannot parse WAVE");
        }

        // Find the 'fmt ' chunk; often fmt is the first chunk, but this is
        // not required.
        _format.chunk.name[0] = 0;
        while (strncmp(_format.chunk.name, "fmt ", 4)) {
            if (wav_ftell() >= _fileDatas.length) {
                break;
            }
            wav_fread(_format.chunk.name, 4, 1);
            _format.chunk.size = wav_readInt();
            if (strncmp(_format.chunk.name, "fmt ", 4)) {
                wav_fseek(_format.chunk.size, Whence.SEEK_CUR);
            }
        }

        // Read 'fmt ' chunk
        _format.compression    = wav_readShort();
        _format.chans          = wav_readShort();
        _format.rate           = wav_readInt();
        _format.bytesPerSeconds= wav_readInt();
        _format.blockAlign     = wav_readShort();
        _format.significantBits= wav_readShort();

        // Error checking
        if (strncmp( _format.chunk.name, "fmt ", 4)) {
            throw new Exception("Cannot parse fmt");
        }

        // Skips any fmt bytes past the 16 just read. For example, a chunk size of 18 skips 2
        // extension bytes.
        wav_fseek (_format.chunk.size - 16, Whence.SEEK_CUR);

        // Loop on the chunk and read datas, labels and cue points
        while (wav_ftell() < eheader.chunk.size && wav_ftell() < _fileDatas.length) {
            echunk = new WAVEchunk();
            wav_fread(echunk.name, 4, 1);
            echunk.size = wav_readInt();

            // If chunk is data then store it
            if (!strncmp(echunk.name,"data",4)) {
                // Only 16-bit PCM is decoded. For any other format _datas stays null, so getLength
                // cannot be used.
                if (_format.compression == Compression.PCM.value() && _format.significantBits == 16) {
                    // Clamped to the bytes actually left in the buffer. An odd byte count drops
                    // the last byte, e.g. 1001 bytes give 500 samples.
                    int available = Math.max(0, Math.min(echunk.size, _fileDatas.length - _fileDataIndex));
                    _nbSamples = (available/2);
                    _datas = new short[_nbSamples];

                    for (int cc =0; cc< _nbSamples; cc++){
                        // Little-endian sample: the masked low byte, then the high byte, whose
                        // sign gives the sign of the sample.
                        s = (short) (_fileDatas[_fileDataIndex++] & 0x00ff);
                        s |= (short) (_fileDatas[_fileDataIndex++] << 8);

                        _datas[cc] = s;
                    }
                }
            }

            // If chunk is list then store labels and regions
            else if (!strncmp(echunk.name,"LIST",4)) {
                startpos = wav_ftell();

                // Skips the 4-byte list type that precedes the subchunks.
                wav_fseek(4, Whence.SEEK_CUR);

                while (wav_ftell() < startpos+echunk.size) {
                    WAVEchunk echunk2 = new WAVEchunk();
                    wav_fread(echunk2.name, 4, 1);
                    echunk2.size = wav_readInt();
                    int next = wav_ftell()+echunk2.size;

                    // Subchunks start on even offsets, so an odd end is rounded up. For example, a
                    // 5-byte body whose data starts at offset 100 gives next = 105, then 106.
                    if ((next & 0x1) == 0x1) next++;

                    if (!strncmp(echunk2.name,"labl",4)) {
                        WAVELabel label = new WAVELabel();
                        label.cuepoint   = wav_readInt();
                        boolean strEnd = false;
                        // The label is read up to a zero byte or the end of the buffer, with each
                        // byte taken as one char in the 0-255 range.
                        while (!strEnd && wav_ftell() < _fileDatas.length) {
                            byte tmp = wav_readByte();
                            if (tmp == 0) {
                                strEnd = true;
                            }else {
                                label.name += (char) (tmp & 0xFF);
                            }
                        }

                        _labels.add(label);
                    }
                    else if (!strncmp(echunk2.name,"ltxt",4)) {
                        int cuepoint = wav_readInt();
                        int lenght   = wav_readInt();

                        // Keyed by cue point id. A later ltxt for the same id replaces the earlier
                        // length.
                        _regions.put(cuepoint, lenght);

                    }
                    // Seeking to the computed end makes the position independent of how much the
                    // labl or ltxt reader consumed, and skips any other subchunk type.
                    wav_fseek(next, Whence.SEEK_SET);
                }

                // Resyncs to the end of the LIST body after the subchunk loop, even if the last
                // subchunk overran it.
                wav_fseek(startpos+echunk.size,  Whence.SEEK_SET);
            }

            // If chunk is cue then store the cue points
            else if (!strncmp(echunk.name,"cue ",4)) {
                int cuePointsCount = wav_readInt();
                // Each cue record is six ints, 24 bytes, so the declared count is capped by the
                // bytes left. For example, 100 bytes remaining allow at most 4.
                int maxCuePoints = (_fileDatas.length - wav_ftell()) / 24;
                if (cuePointsCount > maxCuePoints) {
                    cuePointsCount = maxCuePoints;
                }

                for (int i=0; i<cuePointsCount; i++) {
                    WAVECuePoint cp = new WAVECuePoint();
                    cp.id            = wav_readInt();
                    cp.position      = wav_readInt();
                    cp.dataChunkID   = wav_readInt();
                    cp.dataOffset    = wav_readInt();
                    cp.blockOffset   = wav_readInt();
                    cp.sampleOffset  = wav_readInt();

                    _points.add(cp);
                }

            }

            // If chunk is smpl then store the loops informations
            else if (!strncmp(echunk.name,"smpl",4)) {
                _sampler.manufacturer         = wav_readInt();
                _sampler.product               = wav_readInt();
                _sampler.samplePeriod         = wav_readInt();
                _sampler.MIDIUnityNote       = wav_readInt();
                _sampler.MIDIPitchFraction   = wav_readInt();
                _sampler.SMPTEFormat         = wav_readInt();
                _sampler.SMPTEOffset         = wav_readInt();
                _sampler.numSampleLoops      = wav_readInt();
                _sampler.sampleData          = wav_readInt();
                // After the nine 4-byte header fields, each loop record is 24 bytes, and the count
                // is capped the same way as cue points. A count of zero leaves _hasLoop false.
                int loopCount = Math.min(_sampler.numSampleLoops, (_fileDatas.length - wav_ftell()) / 24);
                for (int loopId=0; loopId<loopCount; loopId++) {
                    WAVELoop loop    = new WAVELoop();
                    loop.cueID       = wav_readInt();
                    loop.type        = wav_readInt();
                    loop.start       = wav_readInt();
                    loop.end         = wav_readInt();
                    loop.fraction    = wav_readInt();
                    loop.playCount   = wav_readInt();

                    _sampler.loops.add(loop);
                    _loops.add(new Pair<Integer, Integer>(loop.start, loop.end));
                    _hasLoop = true;
                }
            }

            // Otherwise skip this chunk
            else {
                wav_fseek(echunk.size, Whence.SEEK_CUR);
            }
        }
    }


    //--------------------------------------------------------------------------------------------
    //  Getter Methods
    //--------------------------------------------------------------------------------------------

    /**
     * Get the length of the wave file (in point)
     * @return The length
     */
    public int getLength() {
        return _datas.length;
    }


    /**
     * Get if the file contains a loop
     * @return True if it contains a loop
     */
    public boolean hasLoop() {
        return _hasLoop;
    }

    /**
     * Get the file name
     * @return Get the name of the file
     */
    String getFilename() {
        return _filename;
    }

    /**
     * Get the number of channels
     * @return The number of channels
     */
    int getNbChannels() {
        return _format.chans;
    }

    /**
     * Get the sampling rate of the wave
     * @return getSamplingRate the sampling rate in Hz
     */
    int getSamplingRate() {
        return _format.rate;
    }

    /**
     * Get the pointer to the datas
     * @return the samples
     */
    short[] getDataPointer() {
        return _datas;
    }

    /**
     * Get the start index of the loop
     * @return the start point
     */
    int getLoopStart() {
        if (!_hasLoop) return -1;

        // Only the first loop is used by these getters; later loops are only stored.
        return _loops.get(0).first;
    }

    /**
     * Get the end index of the loop
     * @return the end point
     */
    int getLoopEnd() {
        if (!_hasLoop) return -1;

        // The end is clamped to the sample count. The start is returned as stored.
        return Math.min(_loops.get(0).second, _nbSamples);
    }


    /**
     * Set the start point of the loop
     * @param start the start point to set
     */
    void setLoopStart(int start) {
        if (!_hasLoop) return;

        // android.util.Pair is immutable, so the first loop is replaced by a new pair at index 0.
        Pair<Integer,Integer> newlop = new Pair<Integer, Integer>(start, _loops.get(0).second);
        _loops.remove(0);
        _loops.add(0, newlop);
    }

    /**
     * Set the end point of the loop
     * @param end the end point to set
     */
    void setLoopEnd(int end) {
        if (!_hasLoop) return;

        Pair<Integer,Integer> newlop = new Pair<Integer, Integer>(_loops.get(0).first, end);
        _loops.remove(0);
        _loops.add(0, newlop);
    }

    /**
     * Add a loop to the file
     * @param start the start point of the loop
     * @param end the end point of the loop
     */
    void addLoop(int start, int end) {
        _loops.add(new Pair<Integer, Integer>(start, end));
        _hasLoop = true;
    }

    /**
     * Get the number of cue points
     * @return number of cue points
     */
    int getNbCuePoints() {
        return _points.size();
    }

    /**
     * Get the cue point name
     * @param index The cue point index
     * @return The cue point name
     */
    String getCuePointName(int index) {
        if (index >= 0 && index < _points.size()) {
            int pointId = _points.get(index).id;

            // Returns the name of the first label whose cue id matches, or "" if none does.
            for(int i=0; i<_labels.size(); i++) {
                if (_labels.get(i).cuepoint == pointId) {
                    return _labels.get(i).name;
                }
            }
        }

        return "";
    }

    int getCuePointRegionSize(int index) {
        if (index >= 0 && index < _points.size()) {
            int pointId = _points.get(index).id;
            // SparseIntArray.get returns 0 for an id with no ltxt entry, whereas an index out of
            // range returns -1.
            return _regions.get(pointId);
        }

        return -1;
    }

    int getCuePointRegionSize(String name) {
        int index = 0;
        for (index = 0; index < _labels.size(); index++) {
            // Matches the first label with exactly this name. A name with no label gives -1.
            if(_labels.get(index).name.equals(name)) {
                break;
            }
        }

        if (index == _labels.size() ) {
            return -1;
        }

        return _regions.get(_labels.get(index).cuepoint);
    }

    /**
     * Get the cue point position
     * @param index the index of the cue point
     * @return the cue point position
     */
    int getCuePointPosition(int index) {
        if (index >= 0 && index < _points.size()) {
            return _points.get(index).position;
        }

        return -1;
    }

    /**
     * Get the position of a cue point given the cue point name
     * @param name the name of the cue point
     * @return the position in point or -1 if no cue point for the given name
     */
    int getCuePointPosition(String name) {

        int index_lbl = 0;
        for (index_lbl=0; index_lbl<_labels.size();index_lbl++) {
            if(_labels.get(index_lbl).name.equals(name)) {
                break;
            }
        }

        if (index_lbl == _labels.size()) {
            return -1;
        }

        // Returns the position of the first cue point whose id matches the label. A label with no
        // cue point gives -1.
        for (int index_point=0; index_point<_points.size(); index_point++) {
            if (_labels.get(index_lbl).cuepoint == _points.get(index_point).id ) {
                return _points.get(index_point).position;
            }
        }

        return -1;
    }


}
