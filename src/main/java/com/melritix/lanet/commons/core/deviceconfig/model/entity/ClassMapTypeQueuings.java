/*
 * Lists fixed queuing class names, each holding a display name, and answers whether a given class
 * name equals one of them. The lookup walks every constant in declaration order and compares with
 * case-sensitive String.equals, so no map is kept.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

/**
 * Represent class map type/queuing
 */
public enum ClassMapTypeQueuings implements Labeled{

    _2Q_4T_IN_Q1("2q4t-in-q1"),
    _2Q_4T_IN_Q_DEFAULT("2q4t-in-q-default"),
    _1P_3Q_4T_OUT_PQ1("1p3q4t-out-pq1"),
    _1P_3Q_4T_OUT_Q2("1p3q4t-out-q2"),
    _1P_3Q_4T_OUT_Q3("1p3q4t-out-q3"),
    _1P_3Q_4T_OUT_Q_DEFAULT("1p3q4t-out-q-default"),

    _8Q_2T_IN_Q1("8q2t-in-q1"),
    _8Q_2T_IN_Q2("8q2t-in-q2"),
    _8Q_2T_IN_Q3("8q2t-in-q3"),
    _8Q_2T_IN_Q4("8q2t-in-q4"),
    _8Q_2T_IN_Q5("8q2t-in-q5"),
    _8Q_2T_IN_Q6("8q2t-in-q6"),
    _8Q_2T_IN_Q7("8q2t-in-q7"),
    _8Q_2T_IN_Q_DEFAULT("8q2t-in-q-default"),
    _1P_7Q_4T_OUT_PQ1("1p7q4t-out-pq1"),
    _1P_7Q_4T_OUT_Q2("1p7q4t-out-q2"),
    _1P_7Q_4T_OUT_Q3("1p7q4t-out-q3"),
    _1P_7Q_4T_OUT_Q4("1p7q4t-out-q4"),
    _1P_7Q_4T_OUT_Q5("1p7q4t-out-q5"),
    _1P_7Q_4T_OUT_Q6("1p7q4t-out-q6"),
    _1P_7Q_4T_OUT_Q7("1p7q4t-out-q7"),
    _1P_7Q_4T_OUT_Q_DEFAULT("1p7q4t-out-q-default"),
    _IN_Q1("in-q1"),
    _IN_Q_DEFAULT("in-q-default"),
    _OUT_PQ1("out-pq1"),
    _OUT_Q2("out-q2"),
    _OUT_Q3("out-q3"),
    _OUT_Q_DEFAULT("out-q-default"),
    _C_OUT_Q3("c-out-q3"),
    _C_OUT_Q2("c-out-q2"),
    _C_OUT_Q1("c-out-q1"),
    _C_OUT_Q_DEFAULT("c-out-q-default");

        private String displayName;

        /**
         * Each display name goes through ValidationUtils.checkEmptyString as the enum constant is
         * created.
         */
        private ClassMapTypeQueuings(String displayName){
            ValidationUtils.checkEmptyString(displayName);
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        /**
         * For example, "8q2t-in-q3" returns true via _8Q_2T_IN_Q3, while "8Q2T-IN-Q3" returns
         * false because the case must match exactly.
         */
        public static boolean isTypeQueuingClass(String className){
            // A null name is handed to ValidationUtils.checkNull before any comparison is made.
            ValidationUtils.checkNull(className);

            for(ClassMapTypeQueuings typeQueuing: ClassMapTypeQueuings.values()){
                if(typeQueuing.getDisplayName().equals(className)){
                    return true;
                }
            }

            // Reached only when no constant's display name matched.
            return false;
        }

    }
