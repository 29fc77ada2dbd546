package it.rentadex.ediary.objects;

import java.util.List;

/**
 * This object represents a class of grades and it's average.
 */

public class SubjectGrades {

    private Subject mSubject; // The mSubject for this class of grades
    private List<Grade> mGrades; // The list of grades for this class
    /**
     * Cached average that stays null until first requested. setGrades and changes to the list do
     * not clear it, so call onGradesChanged afterwards.
     */
    private Float mAverage = null;

    public SubjectGrades(Subject subject, List<Grade> grades) {
        this.mSubject = subject;
        this.mGrades = grades;
    }

    /**
     * Get the mSubject for this class
     * @return
     */
    public Subject getSubject() {
        return mSubject;
    }

    /**
     * Set the mSubject for this class
     * @param subject
     */
    public void setSubject(Subject subject) {
        this.mSubject = subject;
    }

    /**
     * Get the grades for this subject
     * @return
     */
    public List<Grade> getGrades() {
        return mGrades;
    }

    /**
     * Set the grades for this subject
     * @param grades
     */
    public void setGrades(List<Grade> grades) {
        this.mGrades = grades;
    }

    /**
     * Count the grades in this mSubject
     * @return
     */
    public int countGrades() {
        return mGrades.size();
    }

    /**
     * Get the mSubject average
     * @return
     */
    public Float getAverage() {
        if (mAverage == null)
            calculateAverage();
        return mAverage;
    }

    /**
     * Example: grades 6, 7.5 and 8 sum to 21.5, giving 21.5 / 3 ≈ 7.17. A zero sum, as with an
     * empty list, yields 0 without dividing by the size.
     */
    private void calculateAverage() {
        double sum = 0.0;
        for (Grade grade : mGrades)
            sum += (double)grade.getGrade();
        if (sum == 0.0)
            mAverage = 0F;
        else
            mAverage = (float)sum / mGrades.size();
    }

    /**
     * Recomputes at once rather than clearing the cache.
     */
    public void onGradesChanged() {
        calculateAverage();
    }
}
