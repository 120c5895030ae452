/*
 * Joins the record reading and writing contracts into a single type, which MappedRecordAccessor
 * implements.
 */
package com.melritix.commons.recordset.impl;

interface InternalRecordAccessor extends InternalRecordReader, InternalRecordWriter {}
