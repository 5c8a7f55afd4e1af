package com.elvalio.stubs.host;

/*
 * Stand-in for the phone's clock as the app's own code reads it. Robolectric fakes the clock of
 * Android's classes (SystemClock, the loopers, AlarmManager), which the start command's `wait`
 * moves, while the app's code reads the JVM's: System.currentTimeMillis and nanoTime, a new Date
 * or Calendar, a java.util.Timer. As Robolectric loads the app's classes (and the tests, and the
 * stand-ins of the cloud, the sensors and Google Fit), this points those reads at the fake clock:
 * System.currentTimeMillis and nanoTime answer as Robolectric's own interceptors make them answer
 * in Android's code, a new Date or Calendar is set to that time, and a Timer runs its tasks on the
 * main looper at that clock's pace. As on a phone, where time moves while the app works, a read
 * of the time (not nanoTime) that finds that clock where the last read left it reads a millisecond
 * on. Nothing else in those classes changes. It is Robolectric's ClassInstrumentor plugin
 * (src/test/resources/META-INF/services), for the packages that robolectric.properties lists as
 * instrumented.
 */

import android.os.Handler;
import android.os.Looper;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.internal.bytecode.ClassDetails;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.ClassNodeProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowSystem;

import java.util.TimerTask;

public class HostClock extends ClassInstrumentor {

    private static final String CLOCK = "com/elvalio/stubs/host/HostClock";
    /** Robolectric's clock, and the phone's time that the app read last. */
    private static long seen, last;
    private static final String TIMER = "com/elvalio/stubs/host/HostClock$Timer";

    @Override
    public byte[] instrument(ClassDetails details, InstrumentationConfiguration config, ClassNodeProvider nodes) {
        String name = details.getName();
        if (!name.startsWith("com.elvalio.") && !name.startsWith("com.google.android.gms.fitness.")) {
            return super.instrument(details, config, nodes);
        }
        if (name.startsWith("com.elvalio.stubs.host.")) {
            return details.getClassBytes();
        }
        ClassReader reader = new ClassReader(details.getClassBytes());
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            private String superName;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                this.superName = superName;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                return new PhoneTime(super.visitMethod(access, method, desc, signature, exceptions),
                        method.equals("<init>") ? superName : null);
            }
        }, 0);
        return writer.toByteArray();
    }

    /** The phone's time: Robolectric's clock, at least a millisecond past the last read. */
    public static synchronized long currentTimeMillis() {
        long now = ShadowSystem.currentTimeMillis();
        // a new test's clock starts anew
        last = now < seen ? now : Math.max(now, last + 1);
        seen = now;
        return last;
    }

    public static long nanoTime() {
        return ShadowSystem.nanoTime();
    }

    /** Rewrites one method's reads of the time. */
    private static final class PhoneTime extends MethodVisitor {
        /** In a constructor, the superclass: its own constructor call makes no new object. */
        private final String superName;

        PhoneTime(MethodVisitor next, String superName) {
            super(Opcodes.ASM9, next);
            this.superName = superName;
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            super.visitTypeInsn(opcode, opcode == Opcodes.NEW && type.equals("java/util/Timer") ? TIMER : type);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
            if (owner.equals("java/lang/System") && (name.equals("currentTimeMillis") || name.equals("nanoTime"))) {
                super.visitMethodInsn(opcode, CLOCK, name, desc, false);
                return;
            }
            boolean made = name.equals("<init>") && !owner.equals(superName);
            if (made && owner.equals("java/util/Timer")) {
                owner = TIMER;
            }
            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
            boolean date = made && owner.equals("java/util/Date") && desc.equals("()V");
            boolean calendar = (made && owner.equals("java/util/GregorianCalendar")
                    && desc.matches("\\((Ljava/util/(TimeZone|Locale);)*\\)V"))
                    || (owner.equals("java/util/Calendar") && name.equals("getInstance"));
            if (date || calendar) {
                // the new object stays on the stack: set it to the phone's time
                super.visitInsn(Opcodes.DUP);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, CLOCK, "currentTimeMillis", "()J", false);
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, date ? "java/util/Date" : "java/util/Calendar",
                        date ? "setTime" : "setTimeInMillis", "(J)V", false);
            }
        }
    }

    /** What the app's `new Timer()` makes: its tasks run on the main looper, after the phone's clock. */
    public static final class Timer extends java.util.Timer {
        final Handler handler = new Handler(Looper.getMainLooper());

        public Timer() {
            super(true);
            super.cancel();
        }

        @Override
        public void schedule(TimerTask task, long delay) {
            handler.postDelayed(task, delay);
        }

        @Override
        public void schedule(TimerTask task, long delay, long period) {
            repeat(task, delay, period);
        }

        @Override
        public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
            repeat(task, delay, period);
        }

        void repeat(TimerTask task, long delay, long period) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(this, period);
                    task.run();
                }
            }, delay);
        }

        @Override
        public void cancel() {
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public int purge() {
            return 0;
        }
    }
}
