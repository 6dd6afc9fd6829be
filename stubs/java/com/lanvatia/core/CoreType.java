// Stand-in for the speech SDK's CoreType (kind of evaluation); it records for real but does no real pronunciation scoring.
package com.lanvatia.core;

public enum CoreType {
    en_word_score,
    en_sent_score,
    en_pred_score
}
