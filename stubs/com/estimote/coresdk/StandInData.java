// Part of the stand-in for the Estimote Android SDK (see README): the beacons in range and the
// Estimote Cloud's records come from one data file, stubs/estimote.txt or the file that the system
// property estimote.data names, read afresh at each call.
package com.estimote.coresdk;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StandInData {
    /** The fields after the kind of each record of that kind ("beacon", "telemetry", "cloud", "device"). */
    public static List<String[]> records(String kind) {
        List<String[]> found = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("estimote.data", "stubs/estimote.txt")))) {
                String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
                if (fields[0].equals(kind)) {
                    found.add(Arrays.copyOfRange(fields, 1, fields.length));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }
}
