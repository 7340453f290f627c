package media

/** The completion of a media job. */
class Completion
