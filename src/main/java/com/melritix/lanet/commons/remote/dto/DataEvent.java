package com.melritix.lanet.commons.remote.dto;

import java.io.Serializable;

/**
 * Super interface for client push-model events.
 */
public interface DataEvent extends Serializable {


}
