/*
 * Classifies a sound from (time, pitch) samples as purr, content, discontent, undecided or
 * unknown. classify drops unpitched samples, rejects a low or missing meow pitch, and keeps the
 * longest gap-free run through the shared Segmenter. It then drops pitches at or below 210 and
 * needs at least 0.3 time units of sound. It splits the run at its time midpoint and sums four
 * scores that compare the halves and the second half's slope, and the sum picks the class and the
 * confidence comment. Sample times are expected in ascending order, since gaps and durations are
 * taken as later minus earlier.
 */
package com.sytevio.audiodetector.happycat.classifier.dsp;

import kotlin.collections.IndexedValue;
import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PitchClassifier {

    /**
     * A splitter shared by every classifier; its methods only read their arguments.
     */
    public static final Segmenter SEGMENTER = new Segmenter(null);

    public final PitchClassificationResult classify(List<Pair<Float, Float>> timePitchListRaw) {
        Intrinsics.checkNotNullParameter(timePitchListRaw, "timePitchListRaw");

        Classification classification;
        String comment;
        List<Pair<Float, Float>> timePitchList;
        if (timePitchListRaw.isEmpty()) {
            classification = Classification.Unknown;
            comment = "No samples";
            timePitchList = CollectionsKt.emptyList();
            return new PitchClassificationResult(classification, comment, timePitchList);
        } else {
            // Keep only samples with a detected pitch
            List<Pair<Float, Float>> pitchedSamples = new ArrayList<>();
            for (Pair<Float, Float> sample : timePitchListRaw) {
                if (sample.getSecond() > 0) {
                    pitchedSamples.add(sample);
                }
            }

            List<Float> pitches = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pitchedSamples, 10));
            for (Pair<Float, Float> sample : pitchedSamples) {
                pitches.add(sample.getSecond());
            }

            // The average of an empty list is NaN, which fails the < 300 test. Input with no
            // positive pitch therefore falls through to the empty meow check below and ends as
            // Purr with "No meow pitch found".
            double avgPitch = CollectionsKt.averageOfFloat(pitches);
            if (avgPitch < 300) {
                classification = Classification.Purr;
                comment = " The pitch found was too low.\nEither a purring cat or no cat! ";
                timePitchList = CollectionsKt.emptyList();
                return new PitchClassificationResult(classification, comment, timePitchList);
            } else {
                // Reached only when the average is at least 300, and the list can still be empty,
                // for example when every pitch is exactly 300.
                List<Float> meowPitches = new ArrayList<>();
                for (Float pitch : pitches) {
                    if (((Number) pitch).floatValue() > (float) 300) {
                        meowPitches.add(pitch);
                    }
                }

                if (meowPitches.isEmpty()) {
                    classification = Classification.Purr;
                    comment = "No meow pitch found";
                    timePitchList = CollectionsKt.emptyList();
                    return new PitchClassificationResult(classification, comment, timePitchList);
                } else {
                    // The gap split runs on all pitched samples, including those at or below 300,
                    // and the 210 filter below then trims the chosen run.
                    List<Pair<Float, Float>> longestSegment = SEGMENTER.splitAtGaps(pitchedSamples);
                    timePitchList = new ArrayList<>();
                    for (Pair<Float, Float> sample : longestSegment) {
                        if (sample.getSecond() > 210) {
                            timePitchList.add(sample);
                        }
                    }

                    if (timePitchList.isEmpty()) {
                        classification = Classification.Unknown;
                        comment = "The sound pitches were too few";
                        timePitchList = CollectionsKt.emptyList();
                        return new PitchClassificationResult(classification, comment, timePitchList);
                    } else {
                        // Duration is measured on the filtered run, from its first to its last
                        // kept sample; for example, times 1.2 to 1.45 give 0.25 and are rejected.
                        float lastTime = CollectionsKt.last(timePitchList).getFirst();
                        float firstTime = CollectionsKt.first(timePitchList).getFirst();
                        float duration = lastTime - firstTime;
                        if (duration < 0.3) {
                            classification = Classification.Unknown;
                            comment = "The sound found was too short";
                            timePitchList = CollectionsKt.emptyList();
                            return new PitchClassificationResult(classification, comment, timePitchList);
                        } else {
                            // Null only when no sample lies after the time midpoint.
                            Pair<List<Pair<Float, Float>>, List<Pair<Float, Float>>> halves = SEGMENTER.findSplitPoint(timePitchList);
                            if (halves != null) {
                                List<Float> firstHalfPitch = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(halves.getFirst(), 10));
                                for (Pair<Float, Float> sample : halves.getFirst()) {
                                    firstHalfPitch.add(sample.getSecond());
                                }

                                // Each half needs at least two pitches, because the scorers below
                                // call maxOrNull, which returns null on an empty list.
                                if (firstHalfPitch.size() < 2) {
                                    return new PitchClassificationResult(Classification.Unknown, "First half too short", timePitchList);
                                }

                                List<Float> secondHalfPitch = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(halves.getSecond(), 10));
                                for (Pair<Float, Float> sample : halves.getSecond()) {
                                    secondHalfPitch.add(sample.getSecond());
                                }

                                if (secondHalfPitch.size() < 2) {
                                    return new PitchClassificationResult(Classification.Unknown, "Second half too short", timePitchList);
                                }

                                // The four scores range over -1..1, -1..2, 0..1 and -1..1, so the
                                // sum lies in -3..5. For example, +1, +1, 0 and -1 sum to 1 and
                                // give Content, "Not that sure", while a sum of 0 gives
                                // NoDecision.
                                int score = 0;
                                // Each comparison takes the second half first, so a positive score
                                // means the pitch rose in the second half.
                                score += this.compareFirstPitch(secondHalfPitch, firstHalfPitch);
                                score += this.compareMeanPitch(secondHalfPitch, firstHalfPitch);
                                score += this.countPeakMatches(timePitchList, firstHalfPitch);
                                score += this.scoreSlopeTrend(secondHalfPitch);
                                if (score >= 3) {
                                    return new PitchClassificationResult(Classification.Content, "Sure", timePitchList);
                                } else if (score >= 2) {
                                    return new PitchClassificationResult(Classification.Content, "Pretty sure", timePitchList);
                                } else if (score >= 1) {
                                    return new PitchClassificationResult(Classification.Content, "Not that sure", timePitchList);
                                } else if (score <= -2) {
                                    return new PitchClassificationResult(Classification.Discontent, "Sure", timePitchList);
                                } else {
                                    return score <= -1 ? new PitchClassificationResult(Classification.Discontent, "Pretty sure", timePitchList) : new PitchClassificationResult(Classification.NoDecision, "Could not make decision", timePitchList);
                                }
                            } else {
                                return new PitchClassificationResult(Classification.Unknown, "Could not analyze this sound", timePitchList);
                            }
                        }
                    }
                }
            }
        }
    }

    // Compares the highest pitch of both halves
    private final int compareFirstPitch(List<Float> secondHalfPitchValues, List<Float> firstHalfPitchValues) {
        // maxOrNull is null only for an empty list, which classify rules out by requiring two
        // pitches per half. A difference beyond 20 in either direction scores: maxima 520 and 490
        // give 30 and +1, while 510 and 500 give 10 and 0.
        Float secondMax = CollectionsKt.maxOrNull(secondHalfPitchValues);
        if (secondMax == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        float secondMaxValue = secondMax;
        Float firstMax = CollectionsKt.maxOrNull(firstHalfPitchValues);
        if (firstMax == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        float diff = secondMaxValue - firstMax;

        int score = 0;
        if (diff > 20) {
            ++score;
        } else if ((float) diff < -20f) {
            --score;
        }

        return score;
    }

    /**
     * Scores the difference of the half means, second minus first, on uneven thresholds: above 40
     * gives +2, above 10 gives +1 and below -13 gives -1. Means 460 and 440 give 20 and +1, and a
     * drop of exactly 13 scores 0.
     */
    private final int compareMeanPitch(List<Float> secondHalfPitchValues, List<Float> firstHalfPitchValues) {
        int score = 0;
        double secondMean = CollectionsKt.averageOfFloat(secondHalfPitchValues);
        double firstMean = CollectionsKt.averageOfFloat(firstHalfPitchValues);
        double delta = secondMean - firstMean;
        if (delta > 40) {
            score += 2;
        } else if (delta > 10) {
            score += 1;
        } else if (delta < -13) {
            score += -1;
        }

        return score;
    }

    // Scores 1 when the pitch has no local peak and exactly one local valley whose value also occurs in the first half
    private final int countPeakMatches(List<Pair<Float, Float>> timePitchList, List<Float> firstHalfPitchValues) {
        // Both scans slide a five-sample window one step at a time. A window counts as a peak when
        // its middle value equals its maximum, and as a valley when it equals its minimum. Lists
        // shorter than five give no windows, hence no valleys and a score of 0. A flat stretch
        // counts as both peak and valley, so it also scores 0.
        List<Float> pitchValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(timePitchList, 10));
        for (Pair<Float, Float> sample : timePitchList) {
            pitchValues.add(sample.getSecond());
        }

        List<List<Float>> windows = CollectionsKt.windowed(pitchValues, 5, 1, false);
        List<List<Float>> peakWindows = new ArrayList<>();
        for (List<Float> values : windows) {
            if (Intrinsics.areEqual(values.get(2).floatValue(), CollectionsKt.maxOrNull(values))) {
                peakWindows.add(values);
            }
        }

        List<Float> peaks = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(peakWindows, 10));
        for (List<Float> values : peakWindows) {
            peaks.add(CollectionsKt.maxOrNull(values));
        }

        List<Float> valuesForValleys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(timePitchList, 10));
        for (Pair<Float, Float> sample : timePitchList) {
            valuesForValleys.add(sample.getSecond());
        }

        List<List<Float>> valleyCandidates = CollectionsKt.windowed(valuesForValleys, 5, 1, false);
        List<List<Float>> valleyWindows = new ArrayList<>();
        for (List<Float> values : valleyCandidates) {
            if (Intrinsics.areEqual(values.get(2).floatValue(), CollectionsKt.minOrNull(values))) {
                valleyWindows.add(values);
            }
        }

        List<Float> valleys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(valleyWindows, 10));
        for (List<Float> values : valleyWindows) {
            valleys.add(CollectionsKt.minOrNull(values));
        }

        // Float equality is exact, so the valley value must occur in the first half with exactly
        // the same value.
        return peaks.isEmpty() && valleys.size() == 1 && CollectionsKt.contains(firstHalfPitchValues, valleys.get(0)) ? 1 : 0;
    }

    private final int scoreSlopeTrend(List<Float> secondHalfPitchValues) {
        // Each slope is the change across two steps, the value at i+2 minus the value at i, so n
        // pitches give n-2 slopes and fewer than five pitches score 0.
        List<List<Float>> windows = CollectionsKt.windowed(secondHalfPitchValues, 3, 1, false);
        List<Float> slopes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(windows, 10));

        for (List<Float> values : windows) {
            slopes.add(values.get(2) - values.get(0));
        }

        if (slopes.size() < 3) {
            return 0;
        } else {
            // The ratio counts negative slopes among all but the last one. For example, pitches
            // 500, 490, 480, 470, 460 and 455 give slopes -20, -20, -20 and -15. The first three
            // are all negative, so the ratio is 1.0, and with an average of -18.75 the score is
            // -1.
            List<Float> leadingSlopes = slopes.subList(0, CollectionsKt.getLastIndex(slopes));
            int negativeCount = 0;
            for (Float slope : leadingSlopes) {
                if (slope < (float) 0) {
                    if (++negativeCount < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
            }

            float negativeRatio = (float) negativeCount / (slopes.size() - 1.0F);
            CollectionsKt.sort(slopes);
            float slopeScore = 0.0F;

            // A ratio between 0.25 and 0.7 scores 0, and so does a mostly falling trend whose
            // average is -5 or more.
            if (negativeRatio > 0.7 && CollectionsKt.averageOfFloat(slopes) < -5) {
                slopeScore -= 1.0f;
            } else if (negativeRatio < 0.25) {
                slopeScore += 1.0f;
            }

            return (int) slopeScore;
        }
    }

    /**
     * Holds the time-based splitting used by classify and keeps no fields.
     */
    public static final class Segmenter {

        private Segmenter() {
        }

        public Segmenter(DefaultConstructorMarker constructorMarker) {
            this();
        }

        // Splits the sound at the first sample later than the middle between its first and last time
        public final Pair<List<Pair<Float, Float>>, List<Pair<Float, Float>>> findSplitPoint(List<Pair<Float, Float>> soundList) {
            // The midpoint is the first time plus half the span, so times 1.0 to 2.0 give 1.5. A
            // sample exactly at 1.5 stays in the first half, and the first later sample starts the
            // second. An empty list throws NoSuchElementException from first, and a list whose
            // times never exceed the midpoint, such as a single sample, gives null. Both halves
            // are subList views of the argument.
            Intrinsics.checkNotNullParameter(soundList, "soundList");
            float avg_start_end = CollectionsKt.first(soundList).getFirst() + (CollectionsKt.last(soundList).getFirst() - CollectionsKt.first(soundList).getFirst()) / 2.0F;
            Iterator iterator = CollectionsKt.withIndex(soundList).iterator();

            Object element;
            do {
                if (!iterator.hasNext()) {
                    element = null;
                    break;
                }

                element = iterator.next();
            } while(!(((Number)((Pair)((IndexedValue)element).getValue()).getFirst()).floatValue() > avg_start_end));

            IndexedValue splitIndex = (IndexedValue)element;
            if (splitIndex != null) {
                return new Pair<>(soundList.subList(0, splitIndex.getIndex()), soundList.subList(splitIndex.getIndex(), CollectionsKt.getLastIndex(soundList) + 1));
            } else {
                return null;
            }
        }

        // Splits the samples where the time between two neighbours exceeds 0.4 and returns the largest part
        public final List<Pair<Float, Float>> splitAtGaps(List<Pair<Float, Float>> timePitchList) {
            // A gap is flagged with the index of the later sample of its pair. Segments run from
            // one flagged index to the next, and the last one runs to the end. For example, times
            // 0.0, 0.1, 0.2, 0.8 and 0.9 flag index 3, giving sizes 3 and 2, so the first three
            // samples are returned. With no gap, including an empty or one-sample list, the
            // argument itself is returned.
            Intrinsics.checkNotNullParameter(timePitchList, "timePitchList");
            List<Float> times = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(timePitchList, 10));
            for (Pair<Float, Float> sample : timePitchList) {
                times.add(sample.getFirst());
            }

            List<List<Float>> neighbourPairs = CollectionsKt.windowed(times, 2, 1, false);
            List<Pair<Integer, Boolean>> gapFlags = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(neighbourPairs, 10));
            int pairIndex = 0;
            for (List<Float> neighbours : neighbourPairs) {
                gapFlags.add(new Pair<>(pairIndex + 1, neighbours.get(1) - neighbours.get(0) > 0.4));
                pairIndex++;
            }

            List<Pair<Integer, Boolean>> findings = new ArrayList<>();
            for (Pair<Integer, Boolean> flag : gapFlags) {
                if (flag.getSecond()) {
                    findings.add(flag);
                }
            }

            if (findings.isEmpty()) {
                return timePitchList;
            }

            List<List<Pair<Float, Float>>> segments = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(findings, 10));
            int findingIndex = 0;
            for (Pair<Integer, Boolean> finding : findings) {
                List<Pair<Float, Float>> segmentData;
                if (findingIndex == 0) {
                    segmentData = timePitchList.subList(0, finding.getFirst());
                } else {
                    segmentData = timePitchList.subList(findings.get(findingIndex - 1).getFirst(), finding.getFirst());
                }

                segments.add(segmentData);
                ++findingIndex;
            }

            List<List<Pair<Float, Float>>> allSegments = CollectionsKt.toMutableList(segments);
            allSegments.add(timePitchList.subList(CollectionsKt.last(findings).getFirst(), CollectionsKt.getLastIndex(times) + 1));

            List<Pair<Integer, List<Pair<Float, Float>>>> sizedSegments = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allSegments, 10));
            for (List<Pair<Float, Float>> segment : allSegments) {
                sizedSegments.add(new Pair<>(segment.size(), segment));
            }

            // The sort is stable and the last element is taken, so among equal-size segments the
            // latest one wins; the result is a subList view of the argument.
            return CollectionsKt.last(CollectionsKt.sortedWith(sizedSegments, new SizeComparator<>())).getSecond();
        }
    }
}
