package edu.lorvero.sss.util;

/**
 * Commentable objects hold information about themselves in the form of a text
 * string.  This string is meant to hold an arbitrary amount of information.
 * 
 */
public interface Commentable {
    
    /**
     * The comment string that is returned if there are no comments.
     */
    String NO_COMMENTS = "";
    
    /**
     * Replaces any existing comments, whereas appendComments adds to them.
     */
    void setComments(String comments);
    
    /**
     * Append the supplied text to the existing comments.
     * 
     * @param newComment    the new comment to append.
     */
    void appendComments(String newComment);
    
    /**
     * Get the comments for this object.  If there are no comments, then
     * this method will return {@link Commentable#NO_COMMENTS}.
     * 
     * @return the comments
     */
    String getComments();
    
    /**
     * Test if this object has comments.
     * 
     * @return true if the comments have something, false otherwise.
     */
    boolean hasComments();
}
