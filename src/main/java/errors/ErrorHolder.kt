package errors

/** Holds an error. */
class ErrorHolder
