package icecube.daq.db.app;

/**
 * Fake STF test definitions for STFTorture.
 */
final class FakeTestString
{
    /** Number of fake tests made so far. */
    private static int count;

    /**
     * Make a fake test definition whose test and parameters are named apart
     * from every other.
     *
     * @return test definition XML
     */
    static synchronized String get()
    {
        // Bumped under the class lock so every call gets its own number; the first call yields
        // FakeTest1 with fakeIn1 and fakeOut1.
        count++;

        // The default of 50 lies inside the declared min..max range of 0..100.
        return "<stf:test xmlns:stf=\"http://daq.example/icecube/daq/stf\">\n" +
            "    <name>FakeTest" + count + "</name>\n" +
            "    <description>Fake test #" + count + "</description>\n" +
            "    <version major=\"1\" minor=\"0\"/>\n" +
            "    <fpga>FakeFPGA</fpga>\n" +
            "    <input>\n" +
            "        <name>fakeIn" + count + "</name>\n" +
            "        <type>int</type>\n" +
            "        <default>50</default>\n" +
            "        <min>0</min>\n" +
            "        <max>100</max>\n" +
            "    </input>\n" +
            "    <output>\n" +
            "        <name>fakeOut" + count + "</name>\n" +
            "        <type>int</type>\n" +
            "    </output>\n" +
            "</stf:test>\n";
    }
}
