package ss.supersync;

/** Version and build constants: this is the 5.5 release build. */
public interface Version {
    static final boolean isBeta = false;
}
