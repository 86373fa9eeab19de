/**
 * Samples a keyframe table at a frame and pushes changed results to a target. The header gives the
 * frame count at index 0, the channel count at 1 and the loop period at 5 (0 means no wrap), with
 * frame positions from index 7. apply wraps the frame into the period, loads the keyframe found by
 * Globals.findIndex into Globals.scratch and, when head[4] is 1, blends it with the next one: in
 * 16.16 fixed point when head[2] exceeds 2, otherwise by rounded integer interpolation. Results
 * land in stats; target.syncState runs once while timer is 0, then again while phase is 0 or
 * whenever stats[0..3] differ from the copy in stats[8..11].
 */
public final class Oscillator extends Behavior {
    public short[] table;

    public final void apply(int frame, int reserved) {
        if (this.target == null) {
            return;
        }
        int frameIndex = frame;
        short[] head = this.table;
        int[] outputBuffers = this.stats;
        short channelCount = head[1];
        short period = head[5];

        int[] mixBuffer = Globals.scratch;
        if (period != 0) {
            int rem = frame % period;
            frameIndex = rem < 0 ? rem + period : rem;
        }

        int sampleIdx = Globals.findIndex(frameIndex, head);
        Loader.readSamples(sampleIdx, mixBuffer, 0, head);

        mixing:
        {
            if (head[4] == 1) {
                Loader.readSamples(1 + sampleIdx, mixBuffer, 4, head);

                if (head[2] > 2) {
                    // Linear blend of the two loaded frames in 16.16 fixed point
                    int nextSampleIdx = sampleIdx + 1;
                    int position = frameIndex;
                    short sampleDist = head[7 + sampleIdx];
                    int physDist = 0;
                    if (nextSampleIdx >= head[0]) {
                        if (head[5] != 0) {
                            physDist = head[5] - sampleDist + head[7];
                            if (frameIndex < sampleDist) {
                                position = frameIndex + head[5];
                            }
                        }
                    } else {
                        physDist = head[7 + nextSampleIdx] - sampleDist;
                    }
                    int blend = physDist == 0 ? 0x10000 : (position - sampleDist << 16) / physDist;
                    for (int i2 = 0; i2 < channelCount; ++i2) {
                        outputBuffers[i2] = (int)((long)mixBuffer[i2] * (0x10000L - (long)blend) + (long)mixBuffer[4 + i2] * (long)blend >> 16);
                    }
                    break mixing;
                }

                // Rounded linear interpolation between the two key frames
                int idxA = Utils.clampIndex(sampleIdx, head);
                int idxB = Utils.clampIndex(sampleIdx + 1, head);
                short posA = head[7 + idxA];
                int posB = head[7 + idxB];
                if (idxA > idxB) {
                    if (frameIndex < posB) {
                        frameIndex += period;
                    }
                    posB += period;
                }
                int range = posB - posA;
                if (range != 0) {
                    int absRange = range >> 1;
                    int halfRange = absRange < 0 ? -absRange : absRange;
                    for (int ch = 0; ch < channelCount; ++ch) {
                        int mix = (posB - frameIndex) * mixBuffer[ch] + (frameIndex - posA) * mixBuffer[4 + ch];
                        mixBuffer[ch] = (mix + (mix < 0 ? -halfRange : halfRange)) / range;
                    }
                }
            }
            for (int i = 0; i < channelCount; ++i) {
                outputBuffers[i] = mixBuffer[i];
            }
        }

        if (this.target == null) {
            return;
        }
        if (this.timer == 0) {
            this.target.syncState(this.targetIndex, false, this);
            this.timer = 1;
        }
        boolean changed;
        if (this.phase != 0) {
            changed = false;
            for (int i3 = 0; i3 < 4; ++i3) {
                if (this.stats[8 + i3] != this.stats[i3]) {
                    changed = true;
                    break;
                }
            }
        } else {
            changed = true;
        }

        if (changed) {
            this.target.syncState(this.targetIndex, true, this);
            int i4 = 0;
            while (i4 < 4) {
                this.stats[8 + i4] = this.stats[i4];
                ++i4;
            }
            this.phase = 1;
        }
    }

    public final void load(Component dataSource) {
        super.load(dataSource);
        this.table = (short[])dataSource.readObject((byte)89, false, false);
    }
}
