/*
 * Turns one or two channels of 16-bit samples into a byte array made of a header template, packed
 * 4-bit codes and a trailer template. encodeStream sizes and patches the templates, then calls
 * encodeSamples once per channel, each time with a fresh predictor state, so the channels share no
 * history. encodeSamples predicts each sample from six past quantized differences and two past
 * reconstructions. It quantizes the prediction error in the log domain with the four tables built
 * by the constructor, then adapts its step, coefficients and weights from the result. The tables
 * are filled once per instance and only read afterwards.
 */
package app.codec;

/**
 * Encodes 16-bit PCM samples as 4-bit ADPCM, two samples per byte, into a
 * file built from a header and a trailer template.
 * <p>
 * Pre-computes lookup tables and uses an adaptive predictor with
 * pole and zero sections and an adaptive quantizer step.
 */
public final class FrameEncoder {

    /**
     * Indexed by a 15-bit magnitude; holds the exponent that the scale, mantissa and log tables
     * shift by, and which the histories store minus 13.
     */
    private byte[] exponentTable = new byte[32768];
    /**
     * Six bits below the leading exponent of each magnitude, 0 to 63; for 16384 this gives (16384
     * << 6) >> 15 = 32, the same value an empty history slot uses.
     */
    private byte[] mantissaTable = new byte[32768];
    /**
     * Log-domain magnitude: an exponent times 128 plus a 7-bit fraction, compared by the quantizer
     * against fixed cut points.
     */
    private short[] logTable = new short[32768];
    /**
     * Packs a value shifted by exponent minus 6 into the low byte and that shift into the upper
     * bits, which the predictor reads back as s & 255 and s >> 8.
     */
    private short[] scaleTable = new short[32768];

    /**
     * Builds the exponents first, since the scale, mantissa and log tables all read them.
     */
    public FrameEncoder() {
        for (int i = 0; i < 16384; i++) {
            // Below 256 the exponent comes straight from the shared per-byte table; from 256 to
            // 16383 it is that table's entry for the high byte plus 8.
            if (i < 256) {
                exponentTable[i] = (byte) VorbisTables.bitLengths[i];
            } else {
                exponentTable[i] = (byte) (VorbisTables.bitLengths[i >> 8] + 8);
            }
        }
        // Every magnitude from 16384 up gets exponent 15, so the per-byte table is never indexed
        // beyond 63.
        for (int i = 16384; i < 32768; i++) {
            exponentTable[i] = 15;
        }
        for (int i = 0; i < 32768; i++) {
            // For exponents below 6 the shift is negative, so small values are scaled up instead
            // of down.
            int shift = exponentTable[i] - 6;
            int lo;
            if (shift >= 0) {
                lo = i >> shift;
            } else {
                lo = i << -shift;
            }
            // shift << 8 stays negative for a negative shift, so the sign-extended short gives it
            // back intact through s >> 8.
            scaleTable[i] = (short) (lo | (shift << 8));
        }
        for (int i = 0; i < 32768; i++) {
            mantissaTable[i] = (byte) ((i << 6 >> exponentTable[i]) & 63);
            // Uses the exponent of i >> 1 rather than of i, and shifts i << 7 by it to keep seven
            // fraction bits.
            logTable[i] = (short) ((exponentTable[i >> 1] << 7) + ((i << 7 >> exponentTable[i >> 1]) & 127));
        }
    }

    /** Encode a single channel into the output byte array, two samples per byte. */
    private final void encodeSamples(short[] samples, int count, byte[] dst, int dstPos) {
        // Holds the even sample's code until the odd sample's code fills the high nibble and the
        // byte is written; with an odd count the last code is never written, and dst needs count /
        // 2 bytes from dstPos.
        int packedNibble = 0;
        // Long-term average kept near 64 times the step; 34816 is 64 × 544, matching the starting
        // step.
        int slowAverage = 34816;
        // Quantizer step, clamped to 544..5120 on each sample after the level update.
        int step = 544;
        // Leaky averages of a per-level target, shortAvg at rate 1/32 and longAvg at 1/128; each
        // longAvg target is four times the shortAvg one, so 4 × shortAvg − longAvg stays near zero
        // while the levels are steady.
        int shortAvg = 0;
        int longAvg = 0;
        // Weight that moves toward 512 or toward 0 and blends the slow and fast steps into the
        // threshold; at 256 or above the fast step is used alone.
        int fastWeight = 0;
        // Pole coefficients applied to the last and previous reconstructions; poleLast steps by
        // 192 per sample, and polePrev by 128 within ±12288.
        int poleLast = 0;
        int polePrev = 0;
        // Last two values of the partial signal, the quantized difference plus the halved zero
        // estimate, whose signs drive the pole updates.
        int partialLast = 0;
        int partialPrev = 0;

        /* Zero-section predictor coefficients */
        int c0 = 0;
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        int c4 = 0;
        int c5 = 0;

        // Set when polePrev fell below -11776 on the previous sample; together with a large new
        // difference it triggers the reset of all coefficients.
        boolean clipped = false;

        // Sign flags of the last six quantized differences, 0 for non-negative and -1 for
        // negative, so (c ^ diff) < 0 tests for opposite signs.
        int diff0 = 0;
        int diff1 = 0;
        int diff2 = 0;
        int diff3 = 0;
        int diff4 = 0;
        int diff5 = 0;
        // Sign flags of the last and previous reconstructions, paired with the two pole
        // coefficients.
        int diffRec = 0;
        int diffRecPrev = 0;

        // Mantissa and exponent of each stored magnitude; 32 with exponent -13 is the zero
        // encoding, which the zero-coefficient path turns into (64 + 3) >> 19 = 0.
        int mant0 = 32;
        int mant1 = 32;
        int mant2 = 32;
        int mant3 = 32;
        int mant4 = 32;
        int mant5 = 32;
        int mantRec = 32;
        int mantRecPrev = 32;

        int exp0 = -13;
        int exp1 = -13;
        int exp2 = -13;
        int exp3 = -13;
        int exp4 = -13;
        int exp5 = -13;
        int expRec = -13;
        int expRecPrev = -13;

        final byte[] et = exponentTable;
        final byte[] mt = mantissaTable;
        final short[] lt = logTable;
        final short[] st = scaleTable;

        // Each pass predicts, quantizes, writes the code, adapts and then shifts the histories;
        // the adaptation reads the old histories, so the shifts must come last.
        for (int si = 0; si < count; si += 1) {
            int sample = samples[si];
            int predicted;

            /* Prediction from filtered history */
            {
                // Each term multiplies a coefficient by a stored magnitude in the log domain: the
                // scale entry for |c >> 2| gives a value and a shift, the value times the mantissa
                // plus 48 is shifted down by 4, then shifted by shift plus exponent and masked to
                // 15 bits. Coefficients settle near ±32768, where the 128 step cancels the c >> 8
                // leak.
                int coefficient = c0 >> 2;
                if (coefficient == 0) {
                    predicted = (mant0 << 1) + 3 >> 6 - exp0;
                } else {
                    int s = st[coefficient > 0 ? coefficient : -coefficient & 0x1fff];
                    int product = (s & 255) * mant0 + 48 >> 4;
                    int total = (s >> 8) + exp0;
                    predicted = total >= 0 ? product << total & 32767 : product >> -total;
                }
            }
            int val = predicted;
            // Negated when the coefficient and the stored sign flag disagree, so the term carries
            // the sign of their product.
            if ((c0 ^ diff0) < 0) {
                val = -val;
            }
            int prediction = val;

            {
                int coefficient = c1 >> 2;
                if (coefficient == 0) {
                    predicted = (mant1 << 1) + 3 >> 6 - exp1;
                } else {
                    int s = st[coefficient > 0 ? coefficient : -coefficient & 0x1fff];
                    int product = (s & 255) * mant1 + 48 >> 4;
                    int total = (s >> 8) + exp1;
                    predicted = total >= 0 ? product << total & 32767 : product >> -total;
                }
            }
            val = predicted;
            if ((c1 ^ diff1) < 0) {
                val = -val;
            }
            prediction += val;

            {
                int coefficient = c2 >> 2;
                if (coefficient == 0) {
                    predicted = (mant2 << 1) + 3 >> 6 - exp2;
                } else {
                    int s = st[coefficient > 0 ? coefficient : -coefficient & 0x1fff];
                    int product = (s & 255) * mant2 + 48 >> 4;
                    int total = (s >> 8) + exp2;
                    predicted = total >= 0 ? product << total & 32767 : product >> -total;
                }
            }
            val = predicted;
            if ((c2 ^ diff2) < 0) {
                val = -val;
            }
            prediction += val;

            {
                int coefficient = c3 >> 2;
                if (coefficient == 0) {
                    predicted = (mant3 << 1) + 3 >> 6 - exp3;
                } else {
                    int s = st[coefficient > 0 ? coefficient : -coefficient & 0x1fff];
                    int product = (s & 255) * mant3 + 48 >> 4;
                    int total = (s >> 8) + exp3;
                    predicted = total >= 0 ? product << total & 32767 : product >> -total;
                }
            }
            val = predicted;
            if ((c3 ^ diff3) < 0) {
                val = -val;
            }
            prediction += val;

            {
                int coefficient = c4 >> 2;
                if (coefficient == 0) {
                    predicted = (mant4 << 1) + 3 >> 6 - exp4;
                } else {
                    int s = st[coefficient > 0 ? coefficient : -coefficient & 0x1fff];
                    int product = (s & 255) * mant4 + 48 >> 4;
                    int total = (s >> 8) + exp4;
                    predicted = total >= 0 ? product << total & 32767 : product >> -total;
                }
            }
            val = predicted;
            if ((c4 ^ diff4) < 0) {
                val = -val;
            }
            prediction += val;

            {
                int coefficient = c5 >> 2;
                if (coefficient == 0) {
                    predicted = (mant5 << 1) + 3 >> 6 - exp5;
                } else {
                    int s = st[coefficient > 0 ? coefficient : -coefficient & 0x1fff];
                    int product = (s & 255) * mant5 + 48 >> 4;
                    int total = (s >> 8) + exp5;
                    predicted = total >= 0 ? product << total & 32767 : product >> -total;
                }
            }
            val = predicted;
            if ((c5 ^ diff5) < 0) {
                val = -val;
            }
            prediction += val;
            /* Zero-section part of the estimate, reused for the partial signal */
            int zeroEstimate = prediction;

            {
                // The two pole terms use the previous and last reconstructions in the same way.
                int coefficient = polePrev >> 2;
                if (coefficient == 0) {
                    predicted = (mantRecPrev << 1) + 3 >> 6 - expRecPrev;
                } else {
                    int s = st[coefficient > 0 ? coefficient : -coefficient & 0x1fff];
                    int product = (s & 255) * mantRecPrev + 48 >> 4;
                    int total = (s >> 8) + expRecPrev;
                    predicted = total >= 0 ? product << total & 32767 : product >> -total;
                }
            }
            val = predicted;
            if ((polePrev ^ diffRecPrev) < 0) {
                val = -val;
            }
            prediction += val;

            {
                int coefficient = poleLast >> 2;
                if (coefficient == 0) {
                    predicted = (mantRec << 1) + 3 >> 6 - expRec;
                } else {
                    int s = st[coefficient > 0 ? coefficient : -coefficient & 0x1fff];
                    int product = (s & 255) * mantRec + 48 >> 4;
                    int total = (s >> 8) + expRec;
                    predicted = total >= 0 ? product << total & 32767 : product >> -total;
                }
            }
            val = predicted;
            if ((poleLast ^ diffRec) < 0) {
                val = -val;
            }
            prediction += val;
            // Halving the sum of the eight terms gives the prediction; zeroEstimate is halved the
            // same way further down, so the two stay on one scale.
            prediction >>= 1;

            int threshold;
            // While the fast weight is below 256, the threshold blends the slow average and the
            // fast step in proportion to it; from 256 on it is the fast step alone.
            if (fastWeight < 256) {
                // With the starting values, slowAverage 34816 and step 544, slowStep is 544, the
                // gap is 0 and the threshold is 544. With slowStep 544, step 1056 and fastWeight
                // 128, the gap becomes 512 × 32 >> 6 = 256, giving 800.
                int slowStep = slowAverage >> 6;
                int gap = step - slowStep;
                if (gap > 0) {
                    gap *= fastWeight >> 2;
                    gap >>= 6;
                    threshold = slowStep + gap;
                } else if (gap < 0) {
                    gap *= fastWeight >> 2;
                    // Adding 63 before the arithmetic shift rounds the negative gap toward zero:
                    // -100 becomes (-100 + 63) >> 6 = -1 rather than -2.
                    gap += 63;
                    gap >>= 6;
                    threshold = slowStep + gap;
                } else {
                    threshold = slowStep;
                }
            } else {
                threshold = step;
            }

            int delta;
            int logDelta;
            if (sample < prediction) {
                // -524288 is -(1 << 19) with zero low bits, so the magnitude added later can be
                // read back with delta & 16383 or & 32767, while delta < 0 marks the sign.
                delta = -524288;

                int diff = prediction - sample;
                // The log-domain difference minus a quarter of the threshold picks one of eight
                // intervals with cut points -124, 80, 178, 246, 300, 349 and 400. The log table
                // covers 15-bit magnitudes, so a larger difference saturates at 32767.
                int scaled = lt[diff < 32768 ? diff : 32767] - (threshold >> 2);
                // Codes 15 down to 8 mark negative differences of growing size; each level moves
                // shortAvg and longAvg toward its targets, moves step 1/32 of the way from the
                // threshold toward its own target, and sets logDelta to a level value plus
                // threshold >> 2.
                if (scaled < 246) {
                    if (scaled < 80) {
                        if (scaled < -124) {
                            shortAvg += -shortAvg >> 5;
                            longAvg += -longAvg >> 7;
                            // With threshold 544 this gives 544 + (-928 >> 5) = 515, which the
                            // clamp below raises to 544.
                            step = threshold + (-384 - threshold >> 5);
                            // A negative logDelta adds no magnitude, so this level reconstructs
                            // the prediction itself.
                            logDelta = -2048 + (threshold >> 2);

                            if ((si & 1) == 0) {
                                packedNibble = 15;
                            } else {
                                // Odd samples put their code in the high nibble beside the even
                                // sample's code and emit the byte.
                                dst[dstPos++] = (byte) (packedNibble | 240);
                            }
                        } else {
                            shortAvg += -shortAvg >> 5;
                            longAvg += -longAvg >> 7;
                            step = threshold + (576 - threshold >> 5);
                            logDelta = 4 + (threshold >> 2);

                            if ((si & 1) == 0) {
                                packedNibble = 14;
                            } else {
                                dst[dstPos++] = (byte) (packedNibble | 224);
                            }
                        }
                    } else if (scaled < 178) {
                        shortAvg += -shortAvg >> 5;
                        longAvg += -longAvg >> 7;
                        step = threshold + (1312 - threshold >> 5);
                        logDelta = 135 + (threshold >> 2);

                        if ((si & 1) == 0) {
                            packedNibble = 13;
                        } else {
                            dst[dstPos++] = (byte) (packedNibble | 208);
                        }
                    } else {
                        shortAvg += 512 - shortAvg >> 5;
                        longAvg += 2048 - longAvg >> 7;
                        step = threshold + (2048 - threshold >> 5);
                        logDelta = 213 + (threshold >> 2);

                        if ((si & 1) == 0) {
                            packedNibble = 12;
                        } else {
                            dst[dstPos++] = (byte) (packedNibble | 192);
                        }
                    }
                } else if (scaled < 349) {
                    if (scaled < 300) {
                        shortAvg += 512 - shortAvg >> 5;
                        longAvg += 2048 - longAvg >> 7;
                        step = threshold + (3584 - threshold >> 5);
                        logDelta = 273 + (threshold >> 2);

                        if ((si & 1) == 0) {
                            packedNibble = 11;
                        } else {
                            dst[dstPos++] = (byte) (packedNibble | 176);
                        }
                    } else {
                        shortAvg += 512 - shortAvg >> 5;
                        longAvg += 2048 - longAvg >> 7;
                        step = threshold + (6336 - threshold >> 5);
                        logDelta = 323 + (threshold >> 2);

                        if ((si & 1) == 0) {
                            packedNibble = 10;
                        } else {
                            dst[dstPos++] = (byte) (packedNibble | 160);
                        }
                    }
                } else if (scaled < 400) {
                    shortAvg += 1536 - shortAvg >> 5;
                    longAvg += 6144 - longAvg >> 7;
                    step = threshold + (11360 - threshold >> 5);
                    logDelta = 373 + (threshold >> 2);

                    if ((si & 1) == 0) {
                        packedNibble = 9;
                    } else {
                        dst[dstPos++] = (byte) (packedNibble | 144);
                    }
                } else {
                    shortAvg += 3584 - shortAvg >> 5;
                    longAvg += 14336 - longAvg >> 7;
                    step = threshold + (35904 - threshold >> 5);
                    logDelta = 425 + (threshold >> 2);

                    if ((si & 1) == 0) {
                        packedNibble = 8;
                    } else {
                        dst[dstPos++] = (byte) (packedNibble | 128);
                    }
                }
            } else {
                // Codes 1 to 7 mark non-negative differences of growing size, with the same
                // targets and logDelta values as codes 14 down to 8.
                int diff = sample - prediction;
                // The log table covers 15-bit magnitudes, so a larger difference saturates at
                // 32767.
                int scaled = lt[diff < 32768 ? diff : 32767] - (threshold >> 2);
                if (scaled < 246) {
                    if (scaled < 80) {
                        if (scaled < -124) {
                            // The lowest level shares code 15 and the sign marker with the
                            // negative side; its logDelta is negative, so the magnitude stays
                            // zero.
                            delta = -524288;
                            shortAvg += -shortAvg >> 5;
                            longAvg += -longAvg >> 7;
                            step = threshold + (-384 - threshold >> 5);
                            logDelta = -2048 + (threshold >> 2);

                            if ((si & 1) == 0) {
                                packedNibble = 15;
                            } else {
                                dst[dstPos++] = (byte) (packedNibble | 240);
                            }
                        } else {
                            delta = 0;

                            shortAvg += -shortAvg >> 5;
                            longAvg += -longAvg >> 7;
                            step = threshold + (576 - threshold >> 5);
                            logDelta = 4 + (threshold >> 2);

                            if ((si & 1) == 0) {
                                packedNibble = 1;
                            } else {
                                dst[dstPos++] = (byte) (packedNibble | 16);
                            }
                        }
                    } else if (scaled < 178) {
                        delta = 0;

                        shortAvg += -shortAvg >> 5;
                        longAvg += -longAvg >> 7;
                        step = threshold + (1312 - threshold >> 5);
                        logDelta = 135 + (threshold >> 2);

                        if ((si & 1) == 0) {
                            packedNibble = 2;
                        } else {
                            dst[dstPos++] = (byte) (packedNibble | 32);
                        }

                    } else {
                        delta = 0;

                        shortAvg += 512 - shortAvg >> 5;
                        longAvg += 2048 - longAvg >> 7;
                        step = threshold + (2048 - threshold >> 5);
                        logDelta = 213 + (threshold >> 2);

                        if ((si & 1) == 0) {
                            packedNibble = 3;
                        } else {
                            dst[dstPos++] = (byte) (packedNibble | 48);
                        }
                    }
                } else if (scaled < 349) {
                    if (scaled < 300) {
                        delta = 0;

                        shortAvg += 512 - shortAvg >> 5;
                        longAvg += 2048 - longAvg >> 7;
                        step = threshold + (3584 - threshold >> 5);
                        logDelta = 273 + (threshold >> 2);

                        if ((si & 1) == 0) {
                            packedNibble = 4;
                        } else {
                            dst[dstPos++] = (byte) (packedNibble | 64);
                        }
                    } else {
                        delta = 0;

                        shortAvg += 512 - shortAvg >> 5;
                        longAvg += 2048 - longAvg >> 7;
                        step = threshold + (6336 - threshold >> 5);
                        logDelta = 323 + (threshold >> 2);

                        if ((si & 1) == 0) {
                            packedNibble = 5;
                        } else {
                            dst[dstPos++] = (byte) (packedNibble | 80);
                        }
                    }
                } else if (scaled < 400) {
                    delta = 0;

                    shortAvg += 1536 - shortAvg >> 5;
                    longAvg += 6144 - longAvg >> 7;
                    step = threshold + (11360 - threshold >> 5);
                    logDelta = 373 + (threshold >> 2);

                    if ((si & 1) == 0) {
                        packedNibble = 6;
                    } else {
                        dst[dstPos++] = (byte) (packedNibble | 96);
                    }
                } else {
                    delta = 0;

                    shortAvg += 3584 - shortAvg >> 5;
                    longAvg += 14336 - longAvg >> 7;
                    step = threshold + (35904 - threshold >> 5);
                    logDelta = 425 + (threshold >> 2);

                    if ((si & 1) == 0) {
                        packedNibble = 7;
                    } else {
                        dst[dstPos++] = (byte) (packedNibble | 112);
                    }
                }
            }

            // Because of this clamp, the next threshold stays within 544..5120 whenever fastWeight
            // is 256 or more, since it then equals the step.
            if (step < 544) {
                step = 544;
            } else if (step > 5120) {
                step = 5120;
            }

            // Turns logDelta back into a linear magnitude: bits 7 to 10 are the exponent and the
            // low 7 bits a fraction under an implied 128. With threshold 544 and code 2, logDelta
            // 271 has fraction 15 and exponent 2, giving (143 << 7) >> 12 = 4. With threshold 5120
            // and code 7, logDelta 1705 gives (169 << 7) >> 1 = 10816.
            if (logDelta >= 0) {
                delta += 128 + (logDelta & 127) << 7 >> 14 - (logDelta >> 7 & 15);
            }

            int reconstructed;
            if (delta < 0) {
                // The low 14 bits of a negative delta hold the magnitude.
                reconstructed = prediction - (delta & 16383);
            } else {
                reconstructed = prediction + delta;
            }
            // Adding back half the zero estimate and removing the prediction leaves the quantized
            // difference plus the zero-section part: the partial signal used by the pole updates.
            int corrected = reconstructed + (zeroEstimate >> 1) - prediction;

            int limit;
            // Uses slowAverage before its update below: 32 plus bits 10 to 14 form a mantissa
            // shifted by bits 15 and up, then scaled by 3/4. From 34816 this is (32 + 2) << 1 =
            // 68, then 102 >> 1 = 51; when bits 15 and up exceed 9 the limit is fixed at 23808.
            if ((slowAverage >> 15) > 9) {
                limit = 23808;
            } else {
                limit = 32 + (slowAverage >> 10 & 31) << (slowAverage >> 15);
                limit += limit >> 1;
                limit >>= 1;
            }

            // Leaks 1/64 and adds the step, so it tends to 64 × step; with step fixed at 544 it
            // stays at 34816.
            slowAverage += step + (-slowAverage >> 6);

            int magnitude = delta & 32767;
            // A large difference right after polePrev went strongly negative zeroes all eight
            // coefficients and sets fastWeight to 256, so the next threshold is the step alone;
            // all other adaptation is skipped for this sample.
            if (clipped && magnitude > limit) {
                c0 = 0;
                poleLast = 0;
                polePrev = 0;
                c1 = 0;
                c2 = 0;
                c3 = 0;
                c4 = 0;
                c5 = 0;
                clipped = false;
                fastWeight = 256;
            } else {
                // polePrev leaks 1/128 on every adapting sample, even when corrected is zero.
                polePrev -= polePrev >> 7;

                // A zero partial signal only leaks poleLast; the sign-based steps need a non-zero
                // value.
                if (corrected != 0) {
                    if ((corrected ^ partialLast) < 0) {
                        predicted = poleLast;
                    } else {
                        predicted = -poleLast;
                    }

                    // The cross term is bounded to -256..255 before it is added.
                    if (predicted < -8191) {
                        polePrev += -256;
                    } else if (predicted > 8191) {
                        polePrev += 255;
                    } else {
                        polePrev += predicted >> 5;
                    }

                    // The 128 step follows whether corrected agrees in sign with the partial value
                    // from two samples back, and both sides clamp to ±12288: -12160 - 128 already
                    // reaches -12288.
                    if ((corrected ^ partialPrev) < 0) {
                        if (polePrev <= -12160) {
                            polePrev = -12288;
                        } else if (polePrev >= 12416) {
                            polePrev = 12288;
                        } else {
                            polePrev -= 128;
                        }
                    } else if (polePrev <= -12416) {
                        polePrev = -12288;
                    } else if (polePrev >= 12160) {
                        polePrev = 12288;
                    } else {
                        polePrev += 128;
                    }
                    // poleLast leaks 1/256, then gains 192 when corrected agrees in sign with
                    // partialLast and loses 192 when it does not.
                    if ((corrected ^ partialLast) < 0) {
                        poleLast -= (poleLast >> 8) + 192;
                    } else {
                        poleLast -= (poleLast >> 8) - 192;
                    }
                } else {
                    poleLast -= poleLast >> 8;
                }

                int safeBound;
                // polePrev lies within ±12288 here, so the bound is at least 3072: polePrev 12288
                // keeps poleLast within ±3072, and polePrev 0 within ±15360.
                safeBound = 15360 - polePrev;

                if (poleLast < -safeBound) {
                    poleLast = -safeBound;
                } else if (poleLast > safeBound) {
                    poleLast = safeBound;
                }

                // Each zero-section coefficient leaks 1/256 and moves 128 toward agreement between
                // the sign of delta and its stored difference sign; a zero magnitude only leaks
                // them.
                if (magnitude != 0) {
                    if ((delta ^ diff0) >= 0) {
                        c0 = c0 - (c0 >> 8) + 128;
                    } else {
                        c0 = c0 - (c0 >> 8) - 128;
                    }

                    if ((delta ^ diff1) >= 0) {
                        c1 = c1 - (c1 >> 8) + 128;
                    } else {
                        c1 = c1 - (c1 >> 8) - 128;
                    }

                    if ((delta ^ diff2) >= 0) {
                        c2 = c2 - (c2 >> 8) + 128;
                    } else {
                        c2 = c2 - (c2 >> 8) - 128;
                    }

                    if ((delta ^ diff3) >= 0) {
                        c3 = c3 - (c3 >> 8) + 128;
                    } else {
                        c3 = c3 - (c3 >> 8) - 128;
                    }

                    if ((delta ^ diff4) >= 0) {
                        c4 = c4 - (c4 >> 8) + 128;
                    } else {
                        c4 = c4 - (c4 >> 8) - 128;
                    }

                    if ((delta ^ diff5) >= 0) {
                        c5 = c5 - (c5 >> 8) + 128;
                    } else {
                        c5 = c5 - (c5 >> 8) - 128;
                    }
                } else {
                    c0 = c0 - (c0 >> 8);
                    c1 = c1 - (c1 >> 8);
                    c2 = c2 - (c2 >> 8);
                    c3 = c3 - (c3 >> 8);
                    c4 = c4 - (c4 >> 8);
                    c5 = c5 - (c5 >> 8);
                }

                // Read on the next sample to decide whether a large difference resets the
                // predictor.
                if (polePrev < -11776) {
                    clipped = true;
                } else {
                    clipped = false;
                }

                // fastWeight moves 1/16 of the way toward 512 for a small threshold, after
                // clipping, or when 4 × shortAvg and longAvg differ by at least longAvg / 8;
                // otherwise it decays 1/16 toward 0.
                if (threshold < 1536) {
                    fastWeight += 512 - fastWeight >> 4;
                } else if (clipped) {
                    fastWeight += 512 - fastWeight >> 4;
                } else {
                    predicted = (shortAvg << 2) - longAvg;
                    if (predicted < 0) {
                        predicted = -predicted;
                    }
                    if (predicted >= longAvg >> 3) {
                        fastWeight += 512 - fastWeight >> 4;
                    } else {
                        fastWeight += -fastWeight >> 4;
                    }
                }
            }

            // The histories shift only now, after the updates above have compared delta with the
            // previous differences.
            partialPrev = partialLast;
            partialLast = corrected;
            mant5 = mant4;
            mant4 = mant3;
            mant3 = mant2;
            mant2 = mant1;
            mant1 = mant0;
            diff5 = diff4;
            diff4 = diff3;
            diff3 = diff2;
            diff2 = diff1;
            diff1 = diff0;
            exp5 = exp4;
            exp4 = exp3;
            exp3 = exp2;
            exp2 = exp1;
            exp1 = exp0;

            // A zero magnitude is stored as mantissa 32 and exponent -13, which the prediction
            // turns into 0.
            if (magnitude == 0) {
                mant0 = 32;
                exp0 = -13;
            } else {
                exp0 = et[magnitude] - 13;
                mant0 = mt[magnitude];
            }

            if (delta < 0) {
                diff0 = -1;
            } else {
                diff0 = 0;
            }

            mantRecPrev = mantRec;
            diffRecPrev = diffRec;
            expRecPrev = expRec;
            // Reconstructions are stored as magnitude and sign flag, like the differences.
            if (reconstructed > 0) {
                // Like the difference, a reconstruction above 15 bits saturates at 32767.
                expRec = et[reconstructed < 32768 ? reconstructed : 32767] - 13;
                mantRec = mt[reconstructed < 32768 ? reconstructed : 32767];
                diffRec = 0;
            } else if (reconstructed == 0) {
                mantRec = 32;
                diffRec = 0;
                expRec = -13;
            } else if (reconstructed > -32768) {
                int negated = -reconstructed;
                expRec = et[negated] - 13;
                mantRec = mt[negated];
                diffRec = -1;
            } else {
                mantRec = 32;
                diffRec = -1;
                expRec = -13;
            }
        }
    }

    /** Encode the channels' PCM samples into a file built from the header and trailer templates. */
    public final byte[] encodeStream(final short[] leftChannel,
                                     final short[] rightChannel,
                                     final int sampleCount,
                                     final int sampleRate,
                                     final int channelCount) {
        // Two samples per byte, so an odd sampleCount drops its last sample; the channels occupy
        // consecutive blocks of this many bytes after the header, not interleaved bytes.
        int bytesPerChannel = sampleCount >> 1;

        // Computed in int, so a bytesPerChannel above 5368709 wraps. For example, 8000 samples at
        // 8000 Hz give 4000 × 400 / 8000 = 200; a sampleRate of 0 throws ArithmeticException.
        int length = bytesPerChannel * 400 / sampleRate;

        int headSize = VorbisTables.headerTemplate.length;
        int tailSize = VorbisTables.trailerTemplate.length;
        // Leaves room for channelCount channels, but only the first two are encoded; the bytes of
        // any further channel stay zero.
        int outputLength = headSize + channelCount * bytesPerChannel + tailSize;
        byte[] output = new byte[outputLength];

        // The templates are copied before the patches below, which overwrite fixed offsets within
        // them; the header needs at least 109 bytes and the trailer at least 37.
        System.arraycopy(VorbisTables.headerTemplate, 0, output, 0,
                headSize);
        System.arraycopy(VorbisTables.trailerTemplate, 0, output,
                output.length - tailSize, tailSize);

        // Total length minus 8 goes at offset 4, and the encoded byte count plus 13 at offset 92,
        // both big-endian.
        writeInt32(output.length - 8, output, 4);
        int contentLength = channelCount * bytesPerChannel + 13;
        writeInt32(contentLength, output, 92);

        // Stores the rate in whole kilohertz, truncated: 44100 gives 44.
        output[106] = (byte) (sampleRate / 1000);
        output[108] = (byte) channelCount;
        // The trailer takes the low byte of length at offset 33 and the next byte at offset 36;
        // higher bits are dropped.
        output[output.length - tailSize + 33] = (byte) length;
        output[output.length - tailSize + 36] = (byte) (length >> 8);

        // Each call starts from a fresh predictor state. The right channel follows the left
        // channel's bytes; with a single channel it is never read and may be null.
        encodeSamples(leftChannel, sampleCount, output, headSize);
        if (channelCount > 1) {
            encodeSamples(rightChannel, sampleCount, output,
                    headSize + bytesPerChannel);
        }

        return output;
    }

    /** Write 32-bit integer in big-endian byte order. */
    private static void writeInt32(int value, byte[] dest, int offset) {
        // Writes 0x12345678 as 12 34 56 78 from offset onward.
        dest[offset] = (byte) (value >>> 24);
        dest[offset + 1] = (byte) (value >>> 16);
        dest[offset + 2] = (byte) (value >>> 8);
        dest[offset + 3] = (byte) value;
    }
}
