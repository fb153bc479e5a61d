/*
 * Offers Java Sound one mixer whose only line is a SourceDataLine in 44.1 kHz, 16-bit stereo; both
 * the mixer and the line are proxies built by device. Audio written to the line is dropped after a
 * sleep as long as its playing time, so music code keeps its real pace without a sound device.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

// Stand-in for the phone's speaker in the tests: a mixer whose line takes audio at its real pace
public class Speaker extends MixerProvider {
    /**
     * An anonymous subclass, because the Mixer.Info constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("Speaker", "tests", "silent speaker", "1") { };
    static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) device(Mixer.class);
    }

    static Object device(Class<?> type) {
        // Each proxy gets its own flag, so the mixer and every line made by getLine open and close
        // apart from one another.
        boolean[] open = new boolean[1];
        return Proxy.newProxyInstance(Speaker.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "getSourceLineInfo":
                case "getLineInfo":
                    DataLine.Info line = new DataLine.Info(SourceDataLine.class, FORMAT);
                    // One case serves both the mixer's array methods and a line's single
                    // getLineInfo, told apart by the return type.
                    return method.getReturnType().isArray() ? new Line.Info[] {line} : line;
                case "getTargetLineInfo":
                case "getSourceLines":
                case "getTargetLines":
                    return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
                case "getControls":
                    return new Control[0];
                case "isLineSupported":
                    return ((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class);
                case "getLine":
                    return device(SourceDataLine.class);
                case "getFormat":
                    return FORMAT;
                case "open":
                case "close":
                    open[0] = method.getName().equals("open");
                    return null;
                case "isOpen":
                case "isRunning":
                case "isActive":
                    return open[0];
                case "write":
                    // A frame is 4 bytes, two channels of 16 bits, so 17640 bytes are 100 ms of
                    // sound and sleep 101 ms; every byte counts as written.
                    Thread.sleep((int) args[2] * 1000L / (44100 * 4) + 1);
                    return args[2];
                case "getBufferSize":
                case "available":
                    return 44100;
                case "getMaxLines":
                    return -1;
                default:
                    Class<?> result = method.getReturnType();
                    // Primitive results get zero or false, since a null returned for a primitive
                    // would throw when it is unboxed.
                    return result == boolean.class ? (Object) false : result == int.class ? (Object) 0
                        : result == long.class ? (Object) 0L : result == float.class ? (Object) 0f : null;
            }
        });
    }
}
