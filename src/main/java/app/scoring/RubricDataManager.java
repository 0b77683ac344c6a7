/*
 * Data sits under flat keys: global settings; one record per student, keyed by the join of three
 * name fields; and per-class lists for maxClasses slots, whose rubric and score keys add an index
 * of class*100 + rubric. exportToFile writes these values as lines in a fixed order.
 * importFromFile reads them back in that order into a map, and only then clears the store and
 * rewrites it through the shared editor. Both walk the stored lists with the same counting
 * formulas, which keeps the line cursor in step.
 */
package app.scoring;

import android.content.Context;
import android.content.SharedPreferences;
import com.apps.ips.rubricscorer2.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Clears, exports and imports the rubric data held in the "UserDB" shared preferences. Prefs and editor are
 * loaded on first use and then reused.
 */
public class RubricDataManager {
    /**
     * Loaded on the first call to clearAllData or exportToFile and kept, even if a later call
     * passes a different Context.
     */
    SharedPreferences prefs;
    /**
     * Created only in clearAllData; importFromFile writes through it after calling clearAllData.
     */
    SharedPreferences.Editor editor;

    int prefsMode = Context.MODE_PRIVATE;
    /**
     * Class slots 0 to 19; class i owns rubric indices i*100 to i*100+99, so keys stay distinct
     * while a class has fewer than 100 rubrics.
     */
    int maxClasses = 20;
    String fileVersion = "Version " + 12;

    public void clearAllData(Context con) {
        if (prefs == null) {
            prefs = con.getSharedPreferences("UserDB", prefsMode);
        }
        if (editor == null) {
            editor = prefs.edit();
        }

        editor.remove("classNames");
        editor.remove("classClassroomIds");
        editor.remove("scoreFormat");
        editor.remove("averageCalc");
        editor.remove("gradeScale");
        editor.remove("pdfHeaderText");
        editor.remove("visibleClasses");

        // A student list has a filler field at each end and three fields per student between them:
        // " , " gives (2-2)/3 = 0 students, and " ,A,B,C, " gives (5-2)/3 = 1, keyed "ABC".
        String allStudentsList = prefs.getString("allStudentsList", " , ");
        String[] studentList = allStudentsList.split(",");
        int numStudents = (studentList.length - 2) / 3;

        //we will go through the list twice, once to erase the student name entries, once to erase other data
        for (int i = 0; i < numStudents; i++) {
            editor.remove(studentList[i * 3 + 1] + studentList[i * 3 + 2] + studentList[i * 3 + 3]);
        }

        for (int i = 0; i < maxClasses; i++) {
            // Reads go to prefs, where queued removals do not show until commit, so each class's
            // lists are still readable here.
            String classStudentsList = prefs.getString("classStudentNames" + i, " , ");
            String[] nameList = classStudentsList.split(",");
            int classStudentCount = (nameList.length - 2) / 3;

            String rubricNames = prefs.getString("rubricNames" + (i), con.getString(R.string.rubric_names_holder));
            String[] rubricList = rubricNames.split(",");
            // The first and last comma fields are not rubric names, so rubric j is field j+1, and
            // fewer than three fields means no rubrics.
            int numRubrics = rubricList.length - 2;

            for (int j = 0; j < numRubrics; j++) {
                // For example, class 2 rubric 3 gives index 203.
                int index = j + (i * 100);

                editor.remove("includeComments" + index);
                editor.remove("reverseOrder" + index);
                editor.remove("customRowWeighting" + index);
                editor.remove("percentPoints" + index);
                editor.remove("rowHeaders" + index);
                editor.remove("customWeightingValues" + index);
                editor.remove("columnHeaders" + index);
                editor.remove("columnPoints" + index);
                editor.remove("cellDescriptions" + index);
                editor.remove("quickComments" + index);

                for (int k = 0; k < classStudentCount; k++) {
                    // Score keys join the rubric index and the student key, e.g. score203ABC.
                    String studentKey = nameList[k * 3 + 1] + nameList[k * 3 + 2] + nameList[k * 3 + 3];
                    editor.remove("score" + index + studentKey);
                    editor.remove("scoreValues" + index + studentKey);
                    editor.remove("comments" + index + studentKey);
                    editor.remove("generalComments" + index + studentKey);
                }
            }
            editor.remove("classStudentNames" + i);
            editor.remove("rubricNames" + i);
            editor.remove("rubricClassroomIds" + i);
        }

        editor.remove("allStudentsList");
        // Applies every queued removal in one write.
        editor.commit();
    }


    //writes all the data to a CSV
    public void exportToFile(Context con, String fileName) {
        if (prefs == null) {
            prefs = con.getSharedPreferences("UserDB", prefsMode);
        }
        // Any IOException ends the export and deletes the file, so the caller finds none.
        File file = new File(fileName);
        // FileWriter creates or overwrites the file, and the try block closes the writer on every
        // path.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write("Rubric Scorer (v2)");
            bw.newLine();
            bw.write(fileVersion);
            bw.newLine();
            // Default written for an unset key; importFromFile treats this exact text as unset.
            String classList = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ");
            bw.write(classList);
            bw.newLine();
            bw.write(prefs.getString("classClassroomIds", ""));
            bw.newLine();
            String scoreFormat = prefs.getString("scoreFormat", "");
            bw.write(scoreFormat);
            bw.newLine();
            String averageCalc = prefs.getString("averageCalc", "");
            bw.write(averageCalc);
            bw.newLine();
            // The line is written even when the key is absent, left empty, so the import can tell
            // an unset key from a stored number.
            if (prefs.contains("visibleClasses")) {
                bw.write("" + prefs.getInt("visibleClasses", 10));
            }
            bw.newLine();
            String gradeScale = prefs.getString("gradeScale", "");
            bw.write(gradeScale);
            bw.newLine();
            String pdfHeaderText = prefs.getString("pdfHeaderText", "");
            bw.write(pdfHeaderText);
            bw.newLine();

            String allStudents = prefs.getString("allStudentsList", " , ");
            String[] studentList = allStudents.split(",");
            int numStudents = (studentList.length - 2) / 3;

            // The count tells the import how many record lines follow.
            bw.write("" + numStudents);
            bw.newLine();

            //get all the stats for each student in the user
            for (int i = 0; i < numStudents; i++) {
                String studentKey = studentList[i * 3 + 1] + studentList[i * 3 + 2] + studentList[i * 3 + 3];
                String studentRecord = prefs.getString(studentKey, " ,,,,,,,, ");
                bw.write(studentRecord);
                bw.newLine();
            }
            // Blank separator, skipped by the import after the records.
            bw.newLine();
            //go through each class and write data to spreadsheet
            for (int i = 0; i < maxClasses; i++) {
                String classStudentNames = prefs.getString("classStudentNames" + i, " , ");
                String[] namesList = classStudentNames.split(",");
                int numStudentsClass = (namesList.length - 2) / 3;

                // Header, name list, rubric list and id lines are written for all slots, used or
                // not, so each class block can be found by counting lines.
                bw.write("Class " + (i + 1));
                bw.newLine();
                bw.write(classStudentNames);
                bw.newLine();

                String rubricNames = prefs.getString("rubricNames" + (i), con.getString(R.string.rubric_names_holder));
                String[] rubricList = rubricNames.split(",");
                int numRubrics = rubricList.length - 2;

                bw.write(rubricNames);
                bw.newLine();
                bw.write(prefs.getString("rubricClassroomIds" + i, ""));
                bw.newLine();

                // A class without rubrics gets one blank line, the same as the blank that ends
                // each rubric block; the import consumes it in the same two cases.
                if (numRubrics > 0) {
                    for (int j = 0; j < numRubrics; j++) {
                        String rubricInfoString = "";
                        int index = j + (i * 100);
                        //get rubric data and write it to spreadsheet, then get scores
                        rubricInfoString = "Rubric " + (j + 1) + " - " + rubricList[j + 1] + ",";

                        boolean flag = prefs.getBoolean("includeComments" + index, true);
                        rubricInfoString += flag + ",";

                        flag = prefs.getBoolean("reverseOrder" + index, false);
                        rubricInfoString += flag + ",";

                        flag = prefs.getBoolean("customRowWeighting" + index, false);
                        rubricInfoString += flag + ",";

                        String percentPoints = prefs.getString("percentPoints" + index, "");
                        // The trailing ", " leaves a final " " field, so split keeps an empty
                        // percentPoints in front of it and the import can count back five fields.
                        rubricInfoString += percentPoints + ", ";
                        bw.write(rubricInfoString);
                        bw.newLine();

                        rubricInfoString = prefs.getString("rowHeaders" + index, "");
                        bw.write(rubricInfoString);
                        bw.newLine();

                        rubricInfoString = prefs.getString("customWeightingValues" + index, "");
                        bw.write(rubricInfoString);
                        bw.newLine();

                        rubricInfoString = prefs.getString("columnHeaders" + index, "");
                        bw.write(rubricInfoString);
                        bw.newLine();

                        rubricInfoString = prefs.getString("columnPoints" + index, "");
                        bw.write(rubricInfoString);
                        bw.newLine();

                        rubricInfoString = prefs.getString("cellDescriptions" + index, "");
                        bw.write(rubricInfoString);
                        bw.newLine();

                        rubricInfoString = prefs.getString("quickComments" + index, "");
                        bw.write(rubricInfoString);
                        bw.newLine();

                        //get scores for each student in a class
                        for (int k = 0; k < numStudentsClass; k++) {
                            String nameID = namesList[k * 3 + 1] + namesList[k * 3 + 2] + namesList[k * 3 + 3];
                            bw.write(nameID);
                            bw.newLine();

                            // "no grade" and "no comments" mark unset values, and the import
                            // leaves those keys unset.
                            String scoreLine = prefs.getString("score" + index + nameID, "no grade");
                            bw.write(scoreLine);
                            bw.newLine();

                            //Write the scorevalues next
                            scoreLine = prefs.getString("scoreValues" + index + nameID, "no grade");
                            bw.write(scoreLine);
                            bw.newLine();

                            scoreLine = prefs.getString("comments" + index + nameID, "no comments");
                            bw.write(scoreLine);
                            bw.newLine();

                            scoreLine = prefs.getString("generalComments" + index + nameID, "no comments");
                            bw.write(scoreLine);
                            bw.newLine();
                        }
                        bw.newLine();
                    }
                } else {
                    bw.newLine();
                }
            }

            bw.flush();
            bw.close();

        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * Reads a file written by exportToFile, following its line order, and puts each value back
     * under the key it was read from. Values the export wrote as its defaults for unset keys stay
     * unset. The whole file is read before clearAllData runs, so a file that is not an export, or
     * is cut short, leaves the data as it was.
     */
    public void importFromFile(Context con, InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // readLine gives null on an empty stream, which also fails this check.
        if (!"Rubric Scorer (v2)".equals(br.readLine())) {
            throw new IOException("not a backup file");
        }
        // Continues after the header already read; next turns running out of lines into an
        // IOException.
        Iterator<String> lines = br.lines().iterator();
        Map<String, Object> values = new LinkedHashMap<>();
        // Skips the version line without checking it.
        next(lines);
        // Each default passed to putString is the text the export wrote for that key when it was
        // unset.
        putString(values, "classNames", next(lines), " ,,,,,,,,,,,,,,,,,,,,, ");
        putString(values, "classClassroomIds", next(lines), "");
        putString(values, "scoreFormat", next(lines), "");
        putString(values, "averageCalc", next(lines), "");
        // An empty line means the key was absent; other text must parse as an int, and a
        // NumberFormatException here is also thrown before anything is cleared.
        String visibleClasses = next(lines);
        if (!visibleClasses.equals("")) {
            values.put("visibleClasses", Integer.parseInt(visibleClasses));
        }
        putString(values, "gradeScale", next(lines), "");
        putString(values, "pdfHeaderText", next(lines), "");

        // allStudentsList is not in the file: it is built again from the students' records.
        int numStudents = Integer.parseInt(next(lines));
        // Begins with the leading filler field; with the " " added at 617, one record " ,A,B,C,x"
        // rebuilds " ,A,B,C, ".
        String allStudents = " ,";
        for (int i = 0; i < numStudents; i++) {
            String student = next(lines);
            String[] parts = student.split(",");
            // A missing record was written as " ,,,,,,,, ", which names no student.
            if (parts.length > 3 && !(parts[1] + parts[2] + parts[3]).equals("")) {
                values.put(parts[1] + parts[2] + parts[3], student);
                allStudents += parts[1] + "," + parts[2] + "," + parts[3] + ",";
            }
        }
        // With no named students the result is " , ", the default, so the key is not stored.
        putString(values, "allStudentsList", allStudents + " ", " , ");
        // Skips the blank line after the records.
        next(lines);

        for (int i = 0; i < maxClasses; i++) {
            // Skips the "Class n" header without checking its number.
            next(lines);
            String classStudentNames = next(lines);
            putString(values, "classStudentNames" + i, classStudentNames, " , ");
            String[] namesList = classStudentNames.split(",");
            // Same formula as the export, so the per-student lines below line up.
            int numStudentsClass = (namesList.length - 2) / 3;

            String rubricNames = next(lines);
            putString(values, "rubricNames" + i, rubricNames, con.getString(R.string.rubric_names_holder));
            // Zero or less means no rubric blocks follow.
            int numRubrics = rubricNames.split(",").length - 2;
            putString(values, "rubricClassroomIds" + i, next(lines), "");

            for (int j = 0; j < numRubrics; j++) {
                int index = j + (i * 100);
                // "Rubric 1 - name,includeComments,reverseOrder,customRowWeighting,percentPoints, "
                // is read from its end.
                String[] info = next(lines).split(",");
                // For example, "Rubric 2 - Essay,true,false,true,50, " splits into six fields: n-5
                // is true, n-4 false, n-3 true, n-2 is 50, and n-1 is the final " ".
                int n = info.length;
                // Only values that differ from the export defaults are kept: includeComments
                // false, reverseOrder true, customRowWeighting true.
                if (!info[n - 5].equals("true")) values.put("includeComments" + index, false);
                if (!info[n - 4].equals("false")) values.put("reverseOrder" + index, true);
                if (!info[n - 3].equals("false")) values.put("customRowWeighting" + index, true);
                putString(values, "percentPoints" + index, info[n - 2], "");
                putString(values, "rowHeaders" + index, next(lines), "");
                putString(values, "customWeightingValues" + index, next(lines), "");
                putString(values, "columnHeaders" + index, next(lines), "");
                putString(values, "columnPoints" + index, next(lines), "");
                putString(values, "cellDescriptions" + index, next(lines), "");
                putString(values, "quickComments" + index, next(lines), "");

                for (int k = 0; k < numStudentsClass; k++) {
                    // The name line is used as read, so the score keys come back exactly as they
                    // were exported.
                    String nameID = next(lines);
                    putString(values, "score" + index + nameID, next(lines), "no grade");
                    putString(values, "scoreValues" + index + nameID, next(lines), "no grade");
                    putString(values, "comments" + index + nameID, next(lines), "no comments");
                    putString(values, "generalComments" + index + nameID, next(lines), "no comments");
                }
                // Consumes the blank line that closes the rubric block.
                next(lines);
            }
            // A class with no rubrics had one blank line written instead.
            if (numRubrics <= 0) {
                next(lines);
            }
        }
        // Closing the reader also closes the caller's stream.
        br.close();

        // Up to here the file has only been read into the map. clearAllData commits its removals
        // on its own and leaves editor set, then the loop queues the new values for a second
        // commit.
        clearAllData(con);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // visibleClasses is the only Integer and the three rubric flags are the only Booleans;
            // every other value is a String.
            if (value.getValue() instanceof Integer) {
                editor.putInt(value.getKey(), (Integer) value.getValue());
            } else if (value.getValue() instanceof Boolean) {
                editor.putBoolean(value.getKey(), (Boolean) value.getValue());
            } else {
                editor.putString(value.getKey(), (String) value.getValue());
            }
        }
        editor.commit();
    }

    /**
     * Every read after the header goes through here, so a short file throws before clearAllData
     * runs.
     */
    private static String next(Iterator<String> lines) throws IOException {
        if (!lines.hasNext()) {
            throw new IOException("backup file cut short");
        }
        return lines.next();
    }

    /**
     * Drops an empty value or one equal to the key's export default (e.g. classStudentNames " , "
     * for an empty class), so that key stays absent after import.
     */
    private static void putString(Map<String, Object> values, String key, String value, String unset) {
        if (!value.equals(unset) && !value.equals("")) {
            values.put(key, value);
        }
    }

}
