/*
 * Content subtype for blog posts that forwards every argument unchanged to the Content
 * constructor.
 */
package io.utk.content.model;

import io.utk.ui.features.contentlist.model.interaction.Interaction;

import java.util.List;

public class Blog extends Content {

	public Blog(long _id, String _title, String _body, long _authorId, int _likes, String _authorName, String _authorImage, long _timestamp, int _comments, int _shares, int _views, boolean _pinned, long _startTime, long _endTime, List<Integer> _tagIds, List<String> _tags, Interaction _interaction) {
	    // The leading 7 and the 0 passed after the timestamp are fixed for every Blog, so callers
	    // cannot set those two Content fields.
	    super(7, _id, _title, _body, _authorId, _likes, _authorName, _authorImage, _timestamp, 0, _comments, _shares, _views, _pinned, _startTime, _endTime, _tagIds, _tags, _interaction);
    }
}
