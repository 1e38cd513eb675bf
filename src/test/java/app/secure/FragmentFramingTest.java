/*
 * Tests how BleSecurityConfig splits a message into LockProfileFragment pieces sized to the MTU,
 * and how ApduCodec joins them back. On the sending side, FragmentBuffer loads a message or
 * command and hands out fragments until it is exhausted. Each fragment goes through toBytes and
 * parseFragment, as it would over the air, before reaching the codec. A missing fragment or a
 * fragment with nothing to continue must raise TimerException from ApduCodec.feed.
 */
package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FragmentFramingTest {

    /**
     * Each byte holds its own index, wrapping past 127, so a reordered or dropped byte changes the
     * joined result.
     */
    private static byte[] message(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    @Test
    public void aMessageSplitIntoFragmentsIsJoinedBackWhole() {
        BleSecurityConfig framing = new BleSecurityConfig();
        // At the default MTU the 45 bytes take three fragments of at most 20 bytes on air:
        // initial, intermediate and final, as asserted below.
        byte[] data = message(45);
        FragmentBuffer buffer = new FragmentBuffer();
        buffer.load(data, framing);

        ApduCodec codec = new ApduCodec();
        List<LockProfileFragment.FragmentType> types = new ArrayList<>();
        while (!buffer.isExhausted()) {
            byte[] onAir = buffer.next().toBytes();
            // Under the default framing no fragment may take more than 20 bytes on air.
            assertTrue(onAir.length <= 20);
            LockProfileFragment fragment = framing.parseFragment(onAir);
            types.add(fragment.getType());
            codec.feed(fragment);
        }

        assertEquals(List.of(LockProfileFragment.FragmentType.INITIAL, LockProfileFragment.FragmentType.INTERMEDIATE,
                LockProfileFragment.FragmentType.FINAL), types);
        assertTrue(codec.isComplete());
        assertArrayEquals(data, codec.takeMessage());
        // takeMessage hands over the joined message and resets the codec, so it no longer reports
        // completion.
        assertFalse(codec.isComplete());
    }

    @Test
    public void aLargerMtuSendsAShortMessageAsOneFragment() {
        BleSecurityConfig framing = new BleSecurityConfig();
        // At an MTU of 185 the whole 45-byte message fits, so it goes out as a single STAND_ALONE
        // fragment.
        framing.updateMtu(185);
        List<LockProfileFragment> fragments = framing.split(message(45));
        assertEquals(1, fragments.size());
        assertEquals(LockProfileFragment.FragmentType.STAND_ALONE, fragments.get(0).getType());
    }

    @Test(expected = TimerException.class)
    public void aMissingFragmentFailsTheMessage() {
        BleSecurityConfig framing = new BleSecurityConfig();
        List<LockProfileFragment> fragments = framing.split(message(45));
        ApduCodec codec = new ApduCodec();
        codec.feed(fragments.get(0));
        // Skipping the INTERMEDIATE fragment makes FINAL arrive out of sequence, and feed rejects
        // it.
        codec.feed(fragments.get(2));
    }

    @Test(expected = TimerException.class)
    public void aFragmentThatContinuesNoMessageIsRefused() {
        // A FINAL fragment with no INITIAL before it has no message to continue.
        new ApduCodec().feed(new LockProfileFragment(LockProfileFragment.FragmentType.FINAL, 0, (byte) 1));
    }

    @Test
    public void anEndOfTransmissionGoesOutAsOneExtensionFragment() {
        BleSecurityConfig framing = new BleSecurityConfig();
        FragmentBuffer buffer = new FragmentBuffer();
        // sendEot builds an end-of-transmission command; loaded as a command it fits in one
        // fragment marked as an extension, which leaves the buffer empty.
        buffer.loadCommand(new LockProfileMessage(new byte[0]).sendEot(new byte[] {0}), framing);
        assertTrue(framing.parseFragment(buffer.next().toBytes()).isExtension());
        assertTrue(buffer.isExhausted());
    }
}
