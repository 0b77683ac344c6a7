/*
 * Reads rubric layouts, student scores and settings for one class and rubric from the "UserDB"
 * shared preferences, and turns them into grade numbers, letter grades and an HTML report. Stored
 * lists are comma-joined strings with a placeholder entry at each end, so real entries start at
 * index 1. buildReportHtml calls computeStats for the average, percent and points, and letterGrade
 * to map the percent to a letter. It then lays out column titles, cell descriptions, marked cells,
 * comments and an optional logo as an HTML table. The prefs field is opened lazily by each method
 * that takes a Context, so formatNumber works only after one of those has run. migrateScoreStorage
 * rewrites per-cell flag strings into the row,column pair strings that buildReportHtml reads.
 */
package app.scoring;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.common.io.BaseEncoding;
import com.apps.ips.rubricscorer2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Each instance caches its own preferences handle, and buildReportHtml creates a second instance
 * for its statistics.
 */
public class GradeReport
{
    /**
     * Sizes the per-row arrays in computeStats and migrateScoreStorage, so a rubric with more than
     * 20 rows cannot be held by them.
     */
    int maxRows = 20;

    /**
     * Null until a method that takes a Context opens the "UserDB" preferences; it is then reused
     * for the life of the instance.
     */
    SharedPreferences prefs;
    int mode = Context.MODE_PRIVATE;

    /**
     * The scale string holds a placeholder, then letter,threshold pairs, then a placeholder. The
     * first pair in stored order whose threshold is at or below the score wins, so thresholds must
     * be stored in descending order. Example with the default scale and 85: 97, 93, 90 and 87
     * fail, 83 passes, so the result is "B". A score below every threshold returns "N/A". The
     * score is unboxed for the comparison, so a null score throws.
     */
    public String letterGrade(Context context, Double score)
        {
            if (prefs == null) prefs = context.getSharedPreferences("UserDB", mode);

            // Fixed at 30 entries, so a stored scale can hold at most 30 letter,threshold pairs.
            String gradeLetter[] = new String[30];
            Double gradeScore[] = new Double[30];

            // The trailing space is the closing placeholder; String.split drops trailing empty
            // strings, so an empty last entry would change the count below.
            String scale = prefs.getString("gradeScale", " ,A+,97,A,93,A-,90,B+,87,B,83,B-,80,C+,77,C,73,C-,70," +
                    "D+,67,D,63,D-,60,F,0, ");
            String[] scaleArray = scale.split(",");

            // The two placeholders are removed and the rest is halved. The default splits into 28
            // entries, giving (28 - 2) / 2 = 13 grades.
            int numGrades = (scaleArray.length - 2) / 2;

            for (int i = 0; i < numGrades; i++)
            {
                gradeLetter[i] = scaleArray[2 * i + 1];
                try
                {
                    // Thresholds sit at even offsets after the letter at 2 * i + 1.
                    gradeScore[i] = Double.parseDouble(scaleArray[2 * i + 2]);
                }
                catch (NumberFormatException nfe)
                {
                    // A threshold that does not parse becomes 0, so that letter matches any score
                    // of 0 or more once it is reached.
                    gradeScore[i] = 0.0;
                }
            }

            String letter = "N/A";
            // The flag keeps the first match; the loop still runs to the end, but later thresholds
            // cannot replace it.
            boolean foundIt = false;
            for (int i = 0; i < numGrades; i++)
            {
                if (score >= gradeScore[i] && !foundIt)
                {
                    letter = gradeLetter[i];
                    foundIt = true;
                }
            }
            return letter;
        }



    // Returns
    // result[0] = the average score of the scored rows (the mean, or a logarithmic regression estimate when
    //             "averageCalc" is not "mean")
    // result[1] = the student's current grade on the project expressed as a percent.  Takes into account a
    //             possible minimum score.
    // result[2] = the points earned by the student.
    // result[3] = the maximum points which can be earned in a single row.
    // result[4] = the maximum points possible (or the custom point total, if one is set).
    // All values are -100.0 when no row has been scored.
    public double[] computeStats(Context context, String studentKey, int klass, int rubric)
    {
        double result[] = new double[5];

        if (prefs == null) prefs = context.getSharedPreferences("UserDB", mode);

        String averageCalc = prefs.getString("averageCalc", "mean");

        // Per-rubric keys use class * 100 + rubric as a suffix. Example: class 2, rubric 3 gives
        // 203. Keys stay distinct only while the rubric index is below 100.
        int kr = klass * 100 + rubric;
        boolean weighted = prefs.getBoolean("customRowWeighting" + kr, false);
        String percentPoints = prefs.getString("percentPoints" + kr,"");
        String columnHeaders = prefs.getString("columnHeaders" + kr, " ,,, ");
        String rowHeaders = prefs.getString("rowHeaders" + kr, " ,,, ");

        // The header strings keep their two placeholders. With four real columns the split gives 6
        // entries, so numColumns is 6 and numColumns - 3 = 3 is the index of the last real column.
        String[] columnArray = columnHeaders.split(",");
        String[] rowArray = rowHeaders.split(",");

        int numColumns = columnArray.length;
        // Unlike numColumns, this is the true row count, because the two placeholders are
        // subtracted here.
        int numRows = rowArray.length - 2;

        double rowScores[] = new double[maxRows];
        int weights[] = new int[maxRows];

        // Holds one score per row at index row + 1. -100.0 marks a row as unscored everywhere
        // below.
        String rowScoresString = prefs.getString("scoreValues" + kr + studentKey, " , ");
        String[] rowScoresArray = rowScoresString.split(",");

        for (int h = 0; h < numRows; h++)
        {
            // Requiring length greater than h + 2 means entry h + 1 is followed by at least the
            // closing placeholder, so the placeholder itself is never read as a score.
            if (rowScoresArray.length > h + 2)
            {
                try
                {
                    rowScores[h] = Double.parseDouble(rowScoresArray[h + 1]);
                }
                catch (NumberFormatException nfe)
                {
                    rowScores[h] = -100.0;
                }
            }
            else
                rowScores[h] = -100.0;
        }
        if (weighted)
        {
            // Weights use the same layout as the scores; a missing or non-numeric weight counts as
            // 0.
            String weightsString = prefs.getString("customWeightingValues" + kr, "");
            String[] weightsArray = weightsString.split(",");

            for (int h = 0; h < numRows; h++)
            {
                if (weightsArray.length > h + 2)
                {
                    try
                    {
                        weights[h] = Integer.parseInt(weightsArray[h + 1]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        weights[h] = 0;
                    }
                }
                else
                    weights[h] = 0;
            }
        }

        // read string with column point values and store them into an array
        double columnPoints[] = new double[10];

        // Exactly ten point values are read from indexes 1 to 10, so the stored string needs at
        // least eleven entries. A non-numeric entry here throws NumberFormatException out of the
        // method, because this parse has no catch.
        String columnPointString = prefs.getString("columnPoints" + kr, " ,1,2,3,4,5,6,7,8,9,10, ");

        String[] columnPointArray = columnPointString.split(",");
        for (int h = 0; h < 10; h++)
            columnPoints[h] = Double.parseDouble(columnPointArray[h + 1]);

        // From the reads here and in buildReportHtml: indexes 1 to 3 show score, percent and
        // points, 4 shows the letter, 5 turns on the minimum score, and 6 is the minimum percent.
        String scoreFormat = prefs.getString("scoreFormat", " ,true,true,true,false,false,50, ");
        String[] scoreFormatArray = scoreFormat.split(",");

        boolean useMinScore = scoreFormatArray.length > 6 && scoreFormatArray[5].equals("true");

        int minimumScorePercent = 50;
        if (scoreFormatArray.length > 7) minimumScorePercent = Integer.parseInt(scoreFormatArray[6]);
        double minPC = minimumScorePercent;

        // The spread from the lowest column value to the highest. Example: columns worth 1 to 4
        // give 3.
        double maxPoints =  columnPoints[numColumns - 3] - columnPoints[0];
        double studentPoints = 0;
        double totalMaxPoints = 0;
        double minPossiblePoints = 0;
        double totalWeights = 0;
        
        // The weighted grade starts at the floor and grows by each scored row's share of the band
        // above it.
        double studentScore = minPC;
        double weightedPercent = 0.0;

        // Width of the band above the floor; a floor of 50 leaves 50.
        double a = 100 - minimumScorePercent;

        // Only scored rows count toward totalWeights, so unscored rows do not dilute the weighted
        // percent.
        if (weighted)
        {
            for (int h = 0; h < numRows; h++)
            {
                if (rowScores[h] != -100.0) totalWeights += weights[h];
            }
        }

        // numAnswers counts scored rows and decides below whether any statistic is produced.
        int numAnswers = 0;
        
        for (int h = 0; h < numRows; h++)
        {
            if (rowScores[h] != -100.0)
            {
                studentPoints += rowScores[h];
                numAnswers++;

                // Each scored row adds the top column value to the possible total and the lowest
                // to the minimum total.
                totalMaxPoints += columnPoints[numColumns - 3];

                minPossiblePoints += columnPoints[0];

                if (weighted)
                {
                    // Each row adds its weight's share of totalWeights times its score as a
                    // percent of the top value. Example: weights 60 and 40, scores 4 and 2, top 4:
                    // 60 * 4 * 100 / 100 / 4 = 60 plus 40 * 2 * 100 / 100 / 4 = 20, giving 80.
                    weightedPercent += weights[h] * rowScores[h] * 100.0 / totalWeights / columnPoints[numColumns-3];

                    // This reduces to (score - lowest) / spread * weight * band / 100 and uses the
                    // raw weight, not totalWeights. Example: floor 50, columns 1 to 4, weight 60,
                    // score 4: (4 - 1) / 3 * 60 * 50 / 100 = 30. Weights that sum to 100, all
                    // scored at the top, bring the total from 50 to 100.
                    studentScore += (rowScores[h] - columnPoints[0]) / columnPoints[numColumns - 3] /
                            (maxPoints / columnPoints[numColumns - 3]) * weights[h] * a / 100.0;
                }
            }
        }
        // Points for the fit: x is the ordinal of each scored row (1, 2, ...) and y is its score.
        double[] xx = new double[maxRows];
        double[] yy = new double[maxRows];

        int n = 0;
        for (int h = 0; h < numRows; h++)
        {
            if (rowScores[h] != -100.0)
            {
                n++;
                xx[n - 1] = n;
                if (rowScores[h] == 0.0)
                {
                    // A zero score becomes 0.01 because its logarithm would otherwise be negative
                    // infinity and spoil every sum.
                    yy[n-1] = 0.01;
                }
                else
                    yy[n-1] = rowScores[h];
            }
        }

        // calculate the sums
        double sumX = 0.0;
        double sumY = 0.0;
        // The fit is a least-squares line through (ln x, ln y), that is, a power curve y = a2 *
        // x^b.
        for(int i = 0; i < n; i++) {
            sumX += Math.log(xx[i]);
            sumY += Math.log(yy[i]);
        }

        // calculate the means
        double xbar = sumX/n;
        double ybar = sumY/n;

        // calculate parameters a and b
        double xxbar = 0.0;
        double xybar = 0.0;
        for (int i = 0; i < n; i++) {
            xxbar += Math.pow(Math.log(xx[i]) - xbar, 2);
            xybar += (Math.log(xx[i]) - xbar) * (Math.log(yy[i]) - ybar);
        }
        // With one point, xxbar is 0 and b is not a number; with none, the means are not numbers.
        // That is why fittedAverage is taken from the curve only when n is above 1.
        double b = xybar / xxbar;
        double a2 = Math.pow(Math.E, ybar - b * xbar);

        double fittedAverage = -100.0;
        if (n > 1)
        {
            // The curve is read at the last ordinal, then capped at the top column value. Example:
            // scores 2 then 4 give b = 1 and a2 = 2, so 2 * 2^1 = 4.
            fittedAverage = a2 * Math.pow(n, b);

            if (fittedAverage >columnPoints[numColumns - 3])
            {
                fittedAverage = columnPoints[numColumns - 3];
            }
        }
        else if (n == 1)
            fittedAverage = yy[0];

        // With no scored rows, all five results stay at the -100.0 marker, which buildReportHtml
        // turns into a blank.
        if (numAnswers > 0)
        {
            if (useMinScore)
            {
                if (weighted)
                {
                    // The weighted percent is applied to the top value. Example: 80 percent of a
                    // top value of 4 gives an average of 3.2.
                    result[0] = columnPoints[numColumns - 3] * weightedPercent / 100.0;

                    // At or below the lowest possible total the grade is pinned to the floor;
                    // otherwise the weighted sum built above is used.
                    if (studentPoints <= minPossiblePoints)
                        result[1] = minimumScorePercent;
                    else
                        result[1] = studentScore;

                    // A non-empty custom total replaces the possible points and must parse as an
                    // int, or the call throws.
                    if (percentPoints.equals(""))
                        result[2] = weightedPercent * totalMaxPoints / 100.0;
                    else
                        result[2] = weightedPercent * Integer.parseInt(percentPoints) / 100.0;
                }
                else
                {
                    if (averageCalc.equals("mean")) result[0] = studentPoints / numAnswers;
                    else
                        result[0] = fittedAverage;

                    // At or below the lowest possible total, the grade is the floor itself.
                    // Otherwise the points above that total are mapped onto the floor-to-100
                    // range. Example: floor 50, points 1..4, three scored rows, 9 points gives 50
                    // + (9 - 3) / (12 - 3) * 50 = 83.33. The non-mean branch uses fittedAverage * n as
                    // an estimated total.
                    if (studentPoints <= minPossiblePoints)
                        result[1] = minimumScorePercent;
                    else if (averageCalc.equals("mean"))
                        result[1] = minimumScorePercent + (studentPoints - minPossiblePoints) / (totalMaxPoints - minPossiblePoints) * a;
                    else
                        result[1] = minimumScorePercent + (fittedAverage * n - minPossiblePoints) / (totalMaxPoints - minPossiblePoints) * a;

                    // A custom total rescales the raw points. Example: 9 of 12 points with a
                    // custom total of 50 gives 37.5.
                    if (percentPoints.equals(""))
                        result[2] = studentPoints;
                    else
                        result[2] = Integer.parseInt(percentPoints) * studentPoints / totalMaxPoints;
                }
            }
            else
            {
                // Without a minimum score, percents run from 0 rather than from the floor.
                if (weighted)
                {
                    result[0] = columnPoints[numColumns - 3] * weightedPercent / 100.0;
                    result[1] = weightedPercent;
                    if (percentPoints.equals(""))
                        result[2] = weightedPercent * totalMaxPoints / 100.0;
                    else
                        result[2] = weightedPercent * Integer.parseInt(percentPoints) / 100.0;
                }
                else
                {
                    if (averageCalc.equals("mean"))
                    {
                        result[0] = studentPoints / numAnswers;
                        // Example: 9 of 12 possible points gives 75.
                        result[1] = studentPoints * 100 / totalMaxPoints;
                    }
                    else
                    {
                        result[0] = fittedAverage;
                        // The fitted value per row times the number of scored rows stands in for
                        // the points total.
                        result[1] = fittedAverage * n * 100 / totalMaxPoints;
                    }


                    if (percentPoints.equals(""))
                        result[2] = studentPoints;
                    else
                        result[2] = result[1] * Integer.parseInt(percentPoints) / 100.0;
                }
            }
            // The top column value, shown in the report as the denominator of the average.
            result[3] = columnPoints[numColumns - 3];
            if (percentPoints.equals(""))
                result[4] = totalMaxPoints;
            else
                result[4] = Integer.parseInt(percentPoints);
        }
        else
        {
            result[0] = -100.0;
            result[1] = -100.0;
            result[2] = -100.0;
            result[3] = -100.0;
            result[4] = -100.0;
        }
        return result;
    }

    // Converts stored scores from a list of per-cell "t" flags into a list of row,column pairs
    public void migrateScoreStorage(Context context)
    {
        // Opens the preferences handle if no earlier call has done so.
        if (prefs == null)
            prefs = context.getSharedPreferences("UserDB", mode);
        SharedPreferences.Editor editor = prefs.edit();

        // Class indexes 0 to 19 are scanned; a class is handled only if its student list and its
        // rubric list are both stored.
        for (int i = 0; i < 20; i++)
        {
            if (prefs.contains("classStudentNames" + i))
            {
                String classStudentNames = prefs.getString("classStudentNames" + i, " , ");
                String[] studentArray = classStudentNames.split(",");

                if (prefs.contains("rubricNames" + i))
                {
                    String classRubricNames = prefs.getString("rubricNames" + i, " ,Rubric 1, ");
                    String[] classRubricNameArray = classRubricNames.split(",");

                    // Subtracting the two placeholders gives the number of rubrics, each stored
                    // under 100 * class + rubric.
                    int numRubrics = classRubricNameArray.length - 2;
                    for (int r = 0; r < numRubrics; r++)
                    {
                        String columnHeaders = prefs.getString("columnHeaders" + (100 * i + r), " ,,, ");
                        String rowHeaders = prefs.getString("rowHeaders" + (100 * i + r), " ,,, ");

                        String[] columnHeaderArray = columnHeaders.split(",");
                        String[] rowHeaderArray = rowHeaders.split(",");

                        // These are true counts; only cells inside this grid are carried into the
                        // new string.
                        int numCols = columnHeaderArray.length - 2;
                        int numRows = rowHeaderArray.length - 2;

                        // Student names are stored as triples: first name, last name, id, so the key below is
                        // first + last + id, the key that the reports read.
                        int studentCount = (studentArray.length - 2) / 3;
                        for (int m = 0; m < studentCount; m++)
                        {

                            String firstName = studentArray[3 * m + 1];
                            String lastName = studentArray[3 * m + 2];
                            String studentId = studentArray[3 * m + 3];

                            String studentKey = firstName + lastName + studentId;

                            // Only students with a stored score string are rewritten; the others
                            // are left with no entry.
                            if (prefs.contains("score" + (100 * i + r) + studentKey))
                            {
                                // Ten columns per row, matching the flat flag list read below.
                                boolean[][] scores = new boolean[maxRows][10];
                                for (int h = 0; h < maxRows; h++)
                                    for (int c = 0; c < 10; c++)
                                        scores[h][c] = false;

                                String studentScores = prefs.getString("score" + (100 * i + r) + studentKey, " , ");
                                String[] studentScoreArray = studentScores.split(",");

                                // The flag list holds up to 200 entries; flag h maps to row h / 10
                                // and column h % 10. Example: flag 23 is row 2, column 3. Entries
                                // past the end of the list stay false.
                                for (int h = 0; h < 200; h++)
                                {
                                    if (studentScoreArray.length > h+1)
                                    {
                                        // This reads only "t" flags, so a string already in pair
                                        // form has none and is rewritten as an empty list. The
                                        // method must therefore run only while scores are still in
                                        // flag form.
                                        if (studentScoreArray[h + 1].equals("t"))
                                            scores[h / 10][h % 10] = true;
                                        else
                                            scores[h / 10][h % 10] = false;
                                    }
                                }

                                // Builds " ,row,col,row,col, " with placeholders at both ends.
                                // Example: marks at (0,2) and (1,0) give " ,0,2,1,0, ", which
                                // buildReportHtml splits into 6 entries and reads as (6 - 2) / 2 =
                                // 2 pairs.
                                String newScores = " ,";
                                for (int x = 0; x < numRows; x++)
                                    for (int y = 0; y < numCols; y++)
                                        if (scores[x][y])
                                            newScores = newScores + x + "," + y + ",";
                                newScores = newScores+" ";

                                editor.putString("score" + (100 * i + r) + studentKey, newScores);
                            }
                        }
                    }
                }
            }
        }
        // commit writes all rewritten strings in one synchronous step; nothing is stored before
        // this line.
        editor.commit();
    }

    /**
     * prefs must already be set by one of the methods that take a Context, because this method
     * does not open it.
     */
    public String formatNumber(double value)
    {
        String defaultDecimalSeparator = "" + DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        // A stored "." gives a dot decimal and comma grouping; any other stored value gives the
        // reverse. Example: 1234.5 becomes "1,234.5" or "1.234,5".
        String separator = prefs.getString("dseparator", defaultDecimalSeparator);
        DecimalFormatSymbols sym = new DecimalFormatSymbols();
        if (separator.equals("."))
        {
            sym.setDecimalSeparator('.');
            sym.setGroupingSeparator(',');
        }
        else
        {
            sym.setDecimalSeparator(',');
            sym.setGroupingSeparator('.');
        }
        DecimalFormat format = new DecimalFormat("###,###.###",sym);
        // Whole numbers print with no decimals and others with at most two, rounding halves up.
        // Example: 4.0 gives "4" and 3.125 gives "3.13".
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /**
     * Returns the viewport meta tag and the CSS classes that buildReportHtml puts on its table
     * cells. The watermark class places its text absolutely, rotated and faded, at z-index 0.
     */
    public String getStyleHeader()
    {
        StringBuilder s = new StringBuilder();

        s.append("<meta name=\"viewport\" content='width=device-width, initial-scale=1.0," +
                "text/html,charset=utf-8' >");
        s.append("<style>\n");
        s.append("th.roundRight {border-radius: 0 10px 0 0;\n    color: #FFFFFF}\n");
        s.append("th.roundLeft {border-radius: 10px 0 0 0;\ncolor: #FFFFFF}\n");
        s.append("th.roundAll {border: 4px solid white; border-radius: 10px 10px 10px 10px}\n");
        s.append("th.roundBothLeft {border: 4px solid white; border-radius: 10px 0 0 10px}\n");
        s.append("th.roundBothRight {border: 4px solid white; border-radius: 0 10px 10px 0}\n");
        s.append("td.roundBottomRight {border-radius: 0 0 10px 0}\n");
        s.append("td.roundBottomLeft {border-radius: 0 0 0 10px}\n");
        s.append(".watermark {\n" +
                "    position: absolute;\n" +
                "    color: #929292;\n" +
                "    opacity: 0.25;\n" +
                "    font-size: 130;\n" +
                "    width: 100%;\n" +
                "    transform: rotate(-15deg);\n" +
                "    height: 70%;\n" +
                "    top: 10%;    \n" +
                "    text-align: center;\n" +
                "    z-index: 0;\n" +
                "}");
        s.append("</style>\n\n");

        return s.toString();
    }

    /**
     * Loads the rubric layout and student data, gets the statistics from a second GradeReport, and
     * appends the header, a summary line and a table with one row per rubric row. Columns can be
     * shown in reverse order, weighted rubrics get an extra weight column, and comments add a last
     * column and a general-comments block.
     */
    public String buildReportHtml(Context context, int klass, String rubricTitle, int rubric,
                                  String klassTitle, String firstName, String lastName,
                                  String studentId, boolean purchased, boolean expired)
    {
        if (prefs == null) prefs = context.getSharedPreferences("UserDB", mode);

        int kr = klass * 100 + rubric;
        // Same first + last + id key that migrateScoreStorage writes. An empty key skips loading
        // comments and score marks.
        String studentKey = firstName + lastName + studentId;
        boolean includeComments = prefs.getBoolean("includeComments" + kr, true);
        boolean weighted = prefs.getBoolean("customRowWeighting" + kr, false);

        boolean flipped = prefs.getBoolean("reverseOrder" +kr, false);

        boolean pdfColor = prefs.getBoolean("pdfColor", true);

        // Two percent thresholds: at or above the first the summary is green, at or above the
        // second it is yellow, otherwise red.
        String scoreLimits = prefs.getString("scoreLimits", " ,70,50,");
        String[] gradeArray = scoreLimits.split(",");
        int gradeLevelA = Integer.parseInt(gradeArray[1]);
        int gradeLevelB = Integer.parseInt(gradeArray[2]);

        String scoreFormat = prefs.getString("scoreFormat", " ,true,true,true,false,false,50, ");
        String[] scoreFormatArray = scoreFormat.split(",");

        // Indexes follow the scoreFormat layout that computeStats also reads.
        boolean scoreShow = scoreFormatArray[1].equals("true");
        boolean percentShow = scoreFormatArray[2].equals("true");
        boolean pointsShow = scoreFormatArray[3].equals("true");
        boolean letterShow = scoreFormatArray.length > 5 && scoreFormatArray[4].equals("true");

        // Fixed sizes cap a report at 10 columns and 20 rows.
        double columnPoints[] = new double[10];
        int columnColors[] = new int[10];
        String columnTitles[] = new String[10];
        String rowTitles[] = new String[20];
        int rowWeights[] = new int[20];
        String cells[][] = new String[20][10];

        // Each branch below assigns strictly decreasing palette indexes from the first column to
        // the last. The last branch covers 10 columns and any count not listed.
        int[] colors = new int[10];
        colors[0] = Color.rgb(0, 144, 81);
        colors[1] = Color.rgb(0, 188, 106);
        colors[2] = Color.rgb(150, 202, 41);
        colors[3] = Color.rgb(232, 219, 71);
        colors[4] = Color.rgb(232, 181, 44);
        colors[5] = Color.rgb(232, 133, 35);
        colors[6] = Color.rgb(207, 102, 22);
        colors[7] = Color.rgb(232, 127, 107);
        colors[8] = Color.rgb(232, 52, 14);
        colors[9] = Color.rgb(221, 8, 40);

        // Storage strings for use later
        String columnHeaders = prefs.getString("columnHeaders" + kr, " ,,, ");
        String columnPointString = prefs.getString("columnPoints" + kr, " ,1,2,3,4,5,6,7,8,9,10, ");
        String rowHeaders = prefs.getString("rowHeaders" + kr, " ,,, ");
        String weights = prefs.getString("customWeightingValues" + kr, "");

        // Load columnTitles, rowTitles and columnPoints
        String[] columnTitleArray = columnHeaders.split(",");
        String[] columnPointArray = columnPointString.split(",");
        String[] rowTitleArray = rowHeaders.split(",");
        String[] weightArray = weights.split(",");

        // True counts once the placeholders are removed; the last column is index numCols - 1.
        int numCols = columnTitleArray.length - 2;
        int numRows = rowTitleArray.length - 2;

        String comments[] = new String[numRows];
        boolean scores[][] = new boolean[numRows][numCols];
        Double rowScores[] = new Double[numRows];

        if (numCols == 2)
        {
            columnColors[0] = colors[3];
            columnColors[1] = colors[0];
        }
        else if (numCols == 3)
        {
            columnColors[0] = colors[9];
            columnColors[1] = colors[4];
            columnColors[2] = colors[0];
        }
        else if (numCols == 4)
        {
            columnColors[0] = colors[7];
            columnColors[1] = colors[5];
            columnColors[2] = colors[2];
            columnColors[3] = colors[0];
        }
        else if (numCols == 5)
        {
            columnColors[0] = colors[8];
            columnColors[1] = colors[6];
            columnColors[2] = colors[4];
            columnColors[3] = colors[2];
            columnColors[4] = colors[1];
        }
        else if (numCols == 6)
        {
            columnColors[0] = colors[9];
            columnColors[1] = colors[7];
            columnColors[2] = colors[6];
            columnColors[3] = colors[3];
            columnColors[4] = colors[1];
            columnColors[5] = colors[0];
        }
        else if (numCols == 7)
        {
            columnColors[0] = colors[9];
            columnColors[1] = colors[7];
            columnColors[2] = colors[6];
            columnColors[3] = colors[4];
            columnColors[4] = colors[3];
            columnColors[5] = colors[1];
            columnColors[6] = colors[0];
        }
        else if (numCols == 8)
        {
            columnColors[0] = colors[8];
            columnColors[1] = colors[7];
            columnColors[2] = colors[5];
            columnColors[3] = colors[4];
            columnColors[4] = colors[3];
            columnColors[5] = colors[2];
            columnColors[6] = colors[1];
            columnColors[7] = colors[0];
        }
        else if (numCols == 9)
        {
            columnColors[0] = colors[8];
            columnColors[1] = colors[7];
            columnColors[2] = colors[6];
            columnColors[3] = colors[5];
            columnColors[4] = colors[4];
            columnColors[5] = colors[3];
            columnColors[6] = colors[2];
            columnColors[7] = colors[1];
            columnColors[8] = colors[0];
        }
        else
        {
            columnColors[0] = colors[9];
            columnColors[1] = colors[8];
            columnColors[2] = colors[7];
            columnColors[3] = colors[6];
            columnColors[4] = colors[5];
            columnColors[5] = colors[4];
            columnColors[6] = colors[3];
            columnColors[7] = colors[2];
            columnColors[8] = colors[1];
            columnColors[9] = colors[0];
        }

        // Titles start at index 1, after the leading placeholder.
        for (int h = 0; h < numCols; h++)
            columnTitles[h] = columnTitleArray[h + 1];

        for (int k = 0; k < numRows; k++)
        {
            rowTitles[k] = rowTitleArray[k + 1];
            // Weights are read only for display here; a missing or non-numeric weight shows as 0.
            if (weightArray.length > k + 2)
            {
                try
                {
                    rowWeights[k] = Integer.parseInt(weightArray[k + 1]);
                }
                catch (NumberFormatException nfe)
                {
                    rowWeights[k] = 0;
                }
            }
            else
                rowWeights[k] = 0;
        }

        // Ten values are parsed whatever numCols is, as in computeStats, so the stored string must
        // hold them all.
        for (int h = 0; h < 10; h++)
            columnPoints[h] = Double.parseDouble(columnPointArray[h + 1]);

        // Load the cell descriptions
        String rowByColumnDescriptionString = prefs.getString("cellDescriptions" + kr, " ,,,,, ");
        String[] rowByColumnDescriptionArray = rowByColumnDescriptionString.split(",");

        for (int k = 0; k < numRows; k++)
        {
            for (int h = 0; h < numCols; h++)
            {
                // Descriptions are stored row by row in one flat list, at index numCols * row +
                // column + 1. A missing entry, or the trailing placeholder, shows as an empty cell.
                if (rowByColumnDescriptionArray.length <= ((numCols) * k + h + 2))
                    cells[k][h] = "";
                else
                    cells[k][h] = rowByColumnDescriptionArray[(numCols) * k + h + 1];
            }
        }

        // Load the comments
         String commentString;
        // Comments are read only when enabled and a student key exists; otherwise every row gets
        // an empty comment.
        if (includeComments && !studentKey.equals(""))
        {
            commentString = prefs.getString("comments" + kr + studentKey, " , ");
            String[] commentArray = commentString.split(",");

            for (int k = 0; k < numRows; k++)
            {
                // Like the scores, a comment is read only when the closing placeholder follows it.
                if (commentArray.length > k + 2)
                {
                    comments[k] = commentArray[k + 1];
                }
                else
                    comments[k] = "";
            }
        }
        else
            for (int k = 0; k < numRows; k++)
                comments[k] = "";

        // load the boolean scores

        for (int h = 0; h < numRows; h++)
            for (int c = 0; c < numCols; c++)
                scores[h][c] = false;

        String scoreString = prefs.getString("score" + kr + studentKey, " , ");

        // The string holds row,column pairs in the form that migrateScoreStorage writes.
        String[] scoreArray = scoreString.split(",");

        if (!studentKey.equals(""))
        {
            for (int h = 0; h < (scoreArray.length - 2) / 2; h++)
            {
                int row = Integer.parseInt(scoreArray[2 * h + 1]);
                int column = Integer.parseInt(scoreArray[2 * h + 2]);

                // Pairs outside the current grid are dropped, so marks left from a larger rubric
                // do not index past the arrays.
                if (row < numRows && column < numCols)
                    scores[row][column] = true;
            }
        }

        // Stored row values take priority. Without them, each row's score is the mean point value
        // of its marked cells. Example: columns worth 2 and 4 both marked give 3; no marks give
        // the -100.0 marker.
        if (prefs.contains("scoreValues" + kr + studentKey))
        {
            String rowScoresString = prefs.getString("scoreValues" + kr + studentKey, " , ");
            String[] rowScoresArray = rowScoresString.split(",");

            for (int h = 0; h < numRows; h++)
            {
                if (rowScoresArray.length > h + 2)
                {
                    try
                    {
                        rowScores[h] = Double.parseDouble(rowScoresArray[h + 1]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        rowScores[h] = -100.0;
                    }
                }
                else
                    rowScores[h] = -100.0;
            }
        }
        else
            for (int h = 0; h < numRows; h++)
            {
                double total = 0;
                int num = 0;
                for (int c = 0; c < numCols; c++)
                {
                    if (scores[h][c])
                    {
                        total += columnPoints[c];
                        num++;
                    }
                }
                if (num > 0)
                    rowScores[h] = total/num;
                else
                    rowScores[h] = -100.0;
            }

        // Up to two decimals for scores and points, one decimal for the percent. Example: 83.333
        // shows as 83.3.
        NumberFormat format = new DecimalFormat("#.##");
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(2);

        // Specify the pattern of the rounded percentage
        NumberFormat percentFormat = new DecimalFormat("#.#");
        percentFormat.setMaximumFractionDigits(1);

        // Get score values from database and format them
        GradeReport gradeReport = new GradeReport();


        // The new instance opens its own preferences handle from the context.
        double[] studentStats = gradeReport.computeStats(context, studentKey, klass, rubric);
        String stats = "";
        // The -100.0 marker means no row is scored, so a blank label replaces every figure.
        if (studentStats[0] == -100.0) stats = context.getString(R.string.blank);
        else
        {
            // The letter comes from the percent, result[1], and each enabled part is followed by
            // non-breaking spaces.
            if (letterShow)
                stats = gradeReport.letterGrade(context, studentStats[1]) + "&nbsp&nbsp&nbsp";

            if (scoreShow)
                stats = stats + format.format(studentStats[0]) + "/" + format.format(studentStats[3]) + "&nbsp&nbsp&nbsp";

            if (percentShow)
                stats = stats + percentFormat.format(studentStats[1]) + "%&nbsp&nbsp&nbsp";

            if (pointsShow)
                stats = stats + format.format(studentStats[2]) + "/" + format.format(studentStats[4]);
        }

        StringBuilder outString = new StringBuilder();
        outString.append("<body style='margin:20;'>");

        outString.append("<html><head>" + getStyleHeader() + "</head>");

        // Add header if one exists

        // Check if file exists
        File logoFile = new File(context.getExternalFilesDir(null) + "/Logo.png");
        // The header text stores line breaks as "#!" and commas as "*!", because stored values
        // cannot hold raw commas; both are decoded wherever text is written below.
        String pdfHeader = prefs.getString("pdfHeaderText", "");

        if (logoFile.exists())
        {
            Bitmap logo = new BitmapDrawable(context.getResources(), context.getExternalFilesDir(null) +
                    "/Logo.png").getBitmap();
            int imageHeight = 50;
            // Display width keeps the aspect ratio at a height of 50. Example: a 300 by 150 logo
            // shows 100 wide.
            int imageWidth = imageHeight * logo.getWidth() / logo.getHeight();

            // The bitmap is resampled at four times the display size, then shown at the smaller
            // size through the img width and height.
            logo = Bitmap.createScaledBitmap(logo, 4 * imageWidth, 200, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            logo.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] imageBytes = stream.toByteArray();
            // The PNG is inlined as a base64 data URI, so the HTML needs no separate image file.
            String base64Image = BaseEncoding.base64().encode(imageBytes);

            outString.append("<TABLE BORDER=\"0\">");
            outString.append("<TR><TD>");
            outString.append("<img src=\"data:image/png;base64," + base64Image + "\" width=\"" +
                    imageWidth + "\" height=\"" + imageHeight + "\"></TD>");
            outString.append("<TD><I><FONT SIZE=1>");
            String[] separatedheader = pdfHeader.split("#!");
            for (int h = 0; h < separatedheader.length; h++)
                outString.append(separatedheader[h].replace("*!",",") + "<BR>");
            outString.append("</I></TD></TR>");
            outString.append("</TABLE>");
            outString.append("<BR><BR>");
        }
        // Display header without an image if an image is not used
        else
        {
            // With no logo, the header lines are written only when header text is set.
            if (!pdfHeader.equals(""))
            {
                String[] separatedheader = pdfHeader.split("#!");
                for (int h = 0; h < separatedheader.length; h++)
                    outString.append(separatedheader[h].replace("*!",",") + "<BR>");
                outString.append("<BR><BR>");
            }
        }

        // check purchase status and put watermark greeting
        if (!purchased && !expired)
        {
            outString.append("<div class = \"watermark\">" + context.getString(R.string.watermark) + "</div>");
        }

        outString.append(firstName + " " + lastName);
        outString.append("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp");
        outString.append(rubricTitle.replace("*!", ","));
        outString.append("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp");
        outString.append(klassTitle.replace("*!", ","));
        outString.append("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp");

        String gradeColor = "";
        // An unscored student has -100 here and so lands in the red branch, though the stats text
        // is blank.
        if (studentStats[1] >= gradeLevelA)
            gradeColor = "<FONT COLOR =\"#007F00\">";
        else if (studentStats[1] >= gradeLevelB)
            gradeColor = "<FONT COLOR =\"#FFD32E\">";
        else
            gradeColor = "<FONT COLOR =\"#E8291E\">";

        outString.append(gradeColor + stats);
        outString.append("<br>");
        outString.append("<br>");

        outString.append("<TABLE BORDER=\"1\" ");
        outString.append("BORDERCOLOR="+ "WHITE");
        outString.append(" cellpadding=\"5\"");
        outString.append(" style=\"border-collapse:collapse;\">");
        outString.append("<FONT SIZE=1><FONT COLOR =\"#000000\">");

        // First row of table
        outString.append("<TR><TD width=\"20%\">&nbsp</TD>");

        // An empty corner cell above the weight column keeps the header aligned with weighted
        // rows.
        if (weighted) outString.append("<TD width=\"5%\">&nbsp</TD>");

        int colWidth;

        // 80 percent of the width is shared among the rubric columns and the comment column,
        // capped at 20. Example: 4 columns with comments gives 16; 2 columns without gives 40,
        // capped to 20.
        if (includeComments) colWidth = 80/(numCols + 1);
        else colWidth = 80/(numCols);

        if (colWidth > 20) colWidth = 20;

        String bgcolor = "BGCOLOR=\"#3F6CAE\"";
        String fontcolor = "FONT COLOR = \"FFFFFF\" ";

        // Without colour, headers use a light grey background and the default font colour.
        if (!pdfColor)
        {
            bgcolor = "BGCOLOR=\"F0F0F0\"";
            fontcolor = "";
        }

        for (int h = 0; h < numCols; h++)
        {
            // k is the stored column for display position h. When flipped, position 0 shows the
            // last stored column; with 4 columns, h = 0 gives k = 3.
            int k = h;

            if (flipped)
            {
                k = numCols - 1 - h;
            }

            // The first "#!" part is the bold title; any later parts become subtitle lines.
            String[] separatedtitle = columnTitles[k].replace("*!",",").split("#!");
            if (separatedtitle.length > 1)
            {
                String subtitle = "";

                for (int part = 1; part < separatedtitle.length; part++)
                {
                    if (part > 1) subtitle = subtitle + "<br>";
                    subtitle = subtitle + separatedtitle[part];
                }

                outString.append("<Td class=\"roundAll\" width=\"" + colWidth + "%\" " + bgcolor + " align=\"center\" " +
                        "valign=\"bottom\"><" + fontcolor + "FONT SIZE=2><B>" + separatedtitle[0] + "</B><br><FONT SIZE=1>" + subtitle +
                        "<br>" + format.format(columnPoints[k]) + " ");
                // The singular label is used only when the column is worth exactly 1 point.
                if (columnPoints[k] == 1)
                    outString.append(context.getString(R.string.point_label_singular));
                else
                    outString.append(context.getString(R.string.point_label));
            }

            else
            {
                outString.append("<Td class=\"roundAll\" width=\"" + colWidth + "%\" " + bgcolor + " align=\"center\" " +
                        "valign=\"bottom\"><" + fontcolor + "FONT SIZE=2><B>" + separatedtitle[0] +
                        "</B><br><FONT SIZE=1>" + format.format(columnPoints[k]) + " ");
                if (columnPoints[k] == 1)
                    outString.append(context.getString(R.string.point_label_singular) + "</TD>");
                else
                    outString.append(context.getString(R.string.point_label) + "</TD>");
            }

        }

        if (includeComments)
            outString.append("<Td class=\"roundAll\" width=\"" + colWidth + "%\"" + bgcolor + "><" + fontcolor + "FONT SIZE=2><B>" +
                    context.getString(R.string.comments_colon) + "</B></TD>");

        outString.append("</TR>");

        // Now enter rows one at a time starting with row title and radio table cells score in row
        for (int h = 0; h < numRows; h++)
        {
            // Unscored rows show no number. Row scores use formatNumber and its separator setting,
            // not the plain formatter used for column points.
            String score = "";
            if (rowScores[h] != -100.0)
                score = formatNumber(rowScores[h]);

            // Weighted rubrics give each row a title cell and a cell showing its weight as a
            // percent.
            if (weighted)
            {
                String[] separatedtitle = rowTitles[h].replace("*!",",").split("#!");
                if (separatedtitle.length > 1)
                {
                    String subtitle = "";

                    for (int part = 1; part < separatedtitle.length; part++)
                    {
                        if (part > 1) subtitle = subtitle + "<br>";
                        subtitle = subtitle + separatedtitle[part];
                    }
                    outString.append("<Td class=" + "\"roundBothLeft\" " + bgcolor + " align=" + "\"left\" valign=" +
                            "\"bottom\"" + "><" + fontcolor + "FONT SIZE=2><B>" + separatedtitle[0] + " </B><br>" +
                            "<FONT SIZE=1>" + subtitle + "<BR><BR>" + score + "</TD>");
                    outString.append("<Td class=\"roundBothRight\" " + bgcolor + "><" + fontcolor + "FONT SIZE=2>" + rowWeights[h] + "%</TD>");
                }
                else
                {
                    outString.append("<Th class=" + "\"roundBothLeft\" " + bgcolor + " align=" + "\"left\" valign=" +
                            "\"bottom\"" + "><" + fontcolor + "FONT SIZE=2><B>" + separatedtitle[0] + "</B>" + "<BR><BR>" + score + "</TD>");
                    outString.append("<Td class=\"roundBothRight\" " + bgcolor + "><" + fontcolor + "FONT SIZE=2>" + rowWeights[h] + "%</TD>");
                }
            }
            else {

                String[] separatedtitle = rowTitles[h].replace("*!",",").split("#!");
                if (separatedtitle.length > 1) {
                    String subtitle = "";

                    for (int part = 1; part < separatedtitle.length; part++) {
                        if (part > 1) subtitle = subtitle + "<br>";
                        subtitle = subtitle + separatedtitle[part];
                    }
                    outString.append("<Td class=" + "\"roundAll\" " + bgcolor + " align=" + "\"left\" valign=" +
                            "\"bottom\"" + "><" + fontcolor + "FONT SIZE=2><B>" + separatedtitle[0] + "</B><br>" +
                            "<FONT SIZE=1>" + subtitle + "<BR><BR>" + score + "</TD>");
                }
                else
                    outString.append("<Td class=" + "\"roundAll\" " + bgcolor + " align=" + "\"left\" valign=" +
                            "\"bottom\"" + "><" + fontcolor + "FONT SIZE=2><B>" + separatedtitle[0] + "</B>" + "<BR><BR>" + score + "</TD>");
            }

            for (int c = 0; c < numCols; c++)
            {
                // Cells follow the same reversal as the header, so each cell lines up under its
                // column title.
                int storedColumn = c;

                if (flipped)
                {
                    storedColumn = numCols - 1 - c;
                }

                String cellBackground = "";
                String cellFontColor;

                if (scores[h][storedColumn])
                {
                    // Masking with 0xFFFFFF drops the alpha byte of the Android colour int,
                    // leaving a six-digit hex RGB value.
                    String hex = String.format("#%06X", (0xFFFFFF & columnColors[storedColumn]));
                    if (pdfColor)
                    {
                        cellBackground = "BGCOLOR=\"" + hex + "\"";
                        cellFontColor = "<FONT COLOR = \"#FFFFFF\">";
                    }
                    else
                    {
                        cellBackground = "BGCOLOR=\"#C0C0C0\"";
                        cellFontColor = "<FONT COLOR = \"#212121\">";
                    }
                }
                else
                {
                    if (pdfColor)
                        cellBackground = "BGCOLOR=\"#F0F0F0\"";
                    else
                        cellBackground = "BGCOLOR=\"#FFFFFF\"";

                    cellFontColor = "";

                }

                // An empty description still writes a cell, so the columns stay aligned.
                if (cells[h][storedColumn].equals(""))
                {
                    outString.append("<Td class=\"roundAll\" align=" + "\"left\"" + cellBackground + ">" + cellFontColor + "<FONT SIZE=1>");
                    outString.append("</TD>");
                }
                else
                {
                    // Each "#!" starts a new bulleted line, and the text is prefixed so that its
                    // first line is bulleted too.
                    String cellText = cells[h][storedColumn].replace("*!",",").replace("#!","<BR>\u2022 ");
                    cellText = "\u2022 " + cellText;
                    // The marked cell's text is shown in bold as well as coloured.
                    if (scores[h][storedColumn]) {
                        outString.append("<Td class=\"roundAll\" align=" + "\"left\"" + cellBackground +
                                ">" + cellFontColor + "<FONT SIZE=1><b>" + cellText + "</b></TD>");
                    }
                    else
                        outString.append("<Td class=\"roundAll\" align=" + "\"left\"" + cellBackground +
                                ">" + cellFontColor + "<FONT SIZE=1>" + cellText + "</TD>");
                }
            }

            // Each comment cell decodes "*!" to commas and "#!" to line breaks.
            if (includeComments)
                outString.append("<Td class=\"roundAll\" BGCOLOR=\"#F0F0F0\"><FONT SIZE=1>" +
                        comments[h].replace("*!",",").replace("#!","<br>") + "</TD>"); // comment

            outString.append("</TR>");

        }

        outString.append("</TABLE>");

        // Display general comments if they exist
        if (includeComments)
        {
            // General comments use the same first, last, id key as the other per-student
            // values.
            String generalComments = prefs.getString("generalComments" + kr + firstName + lastName + studentId, "");

            // The block and its heading are left out when no general comment is stored.
            if (!(generalComments.equals("")))
            {
                outString.append("<BR>");
                outString.append("<FONT COLOR =\"#000000\">");
                outString.append("<FONT SIZE=3>");
                outString.append("<B>" + context.getString(R.string.general_comments)+"</B>");
                outString.append("<BR>");
                outString.append("<FONT SIZE=2>");
                outString.append(generalComments.replace("*!",",").replace("#!","<BR>"));
            }
        }

        return outString.toString();
    }
}
