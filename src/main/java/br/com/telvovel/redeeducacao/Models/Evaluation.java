/*
 * Serializable record of one evaluation: descriptive strings, a duration, a student's id and name,
 * and an ordered list of Question objects. The String and int setters return this so a caller can
 * chain them, e.g. new Evaluation().setCode(c).setVersion(v). Two page counters only ever grow,
 * and a leave counter only changes through the addToLeave_flag methods. The question list is
 * handed out as the live internal list, so changes made by any holder, including shuffleQuestions,
 * are seen by every other holder.
 */
package br.com.telvovel.redeeducacao.Models;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;

public class Evaluation implements Serializable{
    private String
            version,                // Prova Version
            code,                   // Prova Code
            hashedCode,             // Hashed Prova Code
            school,                 // Prova School
            classroom,              // Prova Classroom
            discipline,             // Prova Discipline
            studentName;            // Student name

    /**
     * Both page maxima start at 0 and only move upward through their setters; duration and
     * studentID default to 0 until set.
     */
    private int
            duration,               // Prova Duration
            leave_flag = 0,         // Out-of-Focus Count
            maxTPartPages = 0,
            maxIPartPages = 0,
            studentID;              // Student id

    /**
     * Kept in insertion order from addQuestion until shuffleQuestions reorders it in place.
     */
    private LinkedList<Question>    // Prova Questions
            questions = new LinkedList<Question>();

    /**
     * Collections.shuffle uses its own default random source, and the new order is visible through
     * the list returned by getQuestions.
     */
    public void shuffleQuestions(){
        Collections.shuffle(questions);
    }

    public String getVersion() {
        return version;
    }

    public Evaluation setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getCode() {
        return code;
    }

    public Evaluation setCode(String code) {
        this.code = code;
        return this;
    }

    public String getHashedCode() {
        return hashedCode;
    }

    public Evaluation setHashedCode(String hashedCode) {
        this.hashedCode = hashedCode;
        return this;
    }

    public String getSchool() {
        return school;
    }

    public Evaluation setSchool(String school) {
        this.school = school;
        return this;
    }

    public String getClassroom() {
        return classroom;
    }

    public Evaluation setClassroom(String classroom) {
        this.classroom = classroom;
        return this;
    }

    public String getDiscipline() {
        return discipline;
    }

    public Evaluation setDiscipline(String discipline) {
        this.discipline = discipline;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public Evaluation setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public int getStudentID() {
        return studentID;
    }

    public Evaluation setStudentID(int studentID) {
        this.studentID = studentID;
        return this;
    }

    public String getStudentName() {
        return studentName;
    }

    public Evaluation setStudentName(String studentName) {
        this.studentName = studentName;
        return this;
    }

    public int getLeave_flag(){
        return leave_flag;
    }

    public void addToLeave_flag(){
        leave_flag++;
    }

    /**
     * Adds the given amount with no bounds check, so a negative value lowers the count.
     */
    public void addToLeave_flag(int value){
        leave_flag += value;
    }

    /**
     * Returns the internal list itself, so adding or removing through it changes this evaluation.
     */
    public LinkedList<Question> getQuestions(){
        return questions;
    }

    public boolean addQuestion(Question question){
        return questions.add(question);
    }

    public int getMaxTPartPages() {
        return maxTPartPages;
    }

    public int getMaxIPartPages() {
        return maxIPartPages;
    }

    /**
     * Keeps a running maximum: calls with 3, then 5, then 2 leave 5. A value not above the current
     * one, including any negative, is ignored, and unlike the other setters it returns void, so it
     * cannot be chained.
     */
    public void setMaxTPartPages(int maxTPartPages) {
        if( maxTPartPages > this.maxTPartPages ) this.maxTPartPages = maxTPartPages;
    }

    public void setMaxIPartPages(int maxIPartPages) {
        if( maxIPartPages > this.maxIPartPages ) this.maxIPartPages = maxIPartPages;
    }
}
