/*
 * Each constant carries a fixed string key. BmiDataSet uses the PAST_* keys to name the arrays it
 * writes to and reads from a Bundle.
 */
package com.ei.bmicalc;

public enum BmiDataContract {
    DATE("date"),
    HEIGHT("height"),
    HEIGHT_METRICS("height_metrics"),
    WEIGHT("weight"),
    WEIGHT_METRICS("weight_metrics"),
    BMI_TABLE("bmi_table"),
    SAVE_FILE("save_dir"),
    PAST_WEIGHTS("past_weights"),
    PAST_BMIS("past_bmis"),
    PAST_DATES("past_dates")
    ;
    final String value;

    BmiDataContract(String v){
        this.value = v;
    }
}
