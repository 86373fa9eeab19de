/**
 * Drives one channel through numbered states, with -1 meaning idle: begin accepts only a higher
 * state while the track is visible, releasing any current state first, and loads the given tone
 * tables into the two oscillators, evaluating each at frame 0. attach then hands them to the
 * target, adding or removing an oscillator through RangeMux according to state; states 3 and 5
 * fall through and add both, and state 8 uses the smallest sizeClass that accumulate recorded
 * while idle instead of limit. release detaches the oscillators, evaluating the primary at
 * Short.MAX_VALUE or 0 by state, and returns offsets, limits, target and state to idle.
 */
public final class Channel {
    public int channelIndex;
    public int rate;
    public IndexedSelector track;
    public Component target;
    public Oscillator secondaryTone;
    public Oscillator primaryTone;
    public int state;
    public int minLevel = Short.MAX_VALUE;
    public int offsetX;
    public int offsetY;
    public int limit;

    public final void accumulate(int x, int y, int sizeClass) {
        if (this.state != -1) {
            return;
        }
        this.offsetX += x;
        this.offsetY += y;
        if (sizeClass < this.minLevel) {
            this.minLevel = sizeClass;
        }
    }

    public final boolean begin(int newState, short[] toneA, short[] toneB) {
        if (newState <= this.state || !this.track.isVisible()) {
            return false;
        }
        if (this.state != -1) {
            this.release();
        }
        this.state = newState;
        if (toneA != null) {
            this.primaryTone.table = toneA;
            this.primaryTone.setFlag(true);
            this.primaryTone.setFlag(false);
            this.primaryTone.apply(0, 0);
        }
        if (toneB != null) {
            this.secondaryTone.table = toneB;
            this.secondaryTone.setFlag(true);
            this.secondaryTone.setFlag(false);
            this.secondaryTone.apply(0, 0);
        }
        return true;
    }

    public Channel(int channelIndex, int rate) {
        this.channelIndex = channelIndex;
        this.rate = rate;
        this.state = -1;
        this.limit = Short.MAX_VALUE;
    }

    public final void attach(Component comp) {
        this.target = comp;
        switch (this.state) {
            case 3: 
            case 5: {
                ((RangeMux)this.target).addChild(this.secondaryTone, this.limit, Short.MAX_VALUE);
            }
            case 4: 
            case 7: 
            case 9: {
                ((RangeMux)this.target).addChild(this.primaryTone, this.limit, Short.MAX_VALUE);
                break;
            }
            case 0: 
            case 6: 
            case 10: {
                ((RangeMux)this.target).addChild(this.secondaryTone, this.limit, Short.MAX_VALUE);
                break;
            }
            case 1: 
            case 2: {
                this.target.onChildRemoved(this.secondaryTone);
                break;
            }
            case 8: {
                ((RangeMux)this.target).addChild(this.primaryTone, this.minLevel, Short.MAX_VALUE);
                this.minLevel = Short.MAX_VALUE;
                break;
            }
            case 11: 
            case 12: {
                this.target.onChildRemoved(this.primaryTone);
            }
        }
        this.offsetX = 0;
        this.offsetY = 0;
        this.limit = Short.MAX_VALUE;
    }

    public final void selectTrack(int trackId) {
        this.track.setActive(trackId != -1);
        if (trackId != -1) {
            Component data = (Component)Utils.getPoolHead().getPool((byte)10).getItem(7 + trackId);
            this.track.owner = data;
            this.track.selectEntry(this.track.index);
            this.track.selectEntry(0);
        }
    }

    public final void release() {
        if (this.target != null) {
            int endAmp = 0;
            if (this.state == 11 || this.state == 12 || this.state == 9 || this.state == 0 || this.state == 5) {
                endAmp = Short.MAX_VALUE;
            }
            if (this.primaryTone != null && this.target.hasChild(this.primaryTone)) {
                this.primaryTone.apply(endAmp, 0);
                this.target.removeChild(this.primaryTone);
            }
            if (this.secondaryTone != null && this.target.hasChild(this.secondaryTone)) {
                this.track.selectEntry(0);
                this.target.removeChild(this.secondaryTone);
            }
        }
        this.offsetX = 0;
        this.offsetY = 0;
        this.minLevel = Short.MAX_VALUE;
        this.limit = Short.MAX_VALUE;
        this.target = null;
        this.state = -1;
    }
}
