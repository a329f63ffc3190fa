package uk.co.zenretia.reachlib.v4Catalogue;

import java.io.Serializable;

public class V4CommentData implements Serializable {
    public String to;
    public String from;
    public CommentTypeEnum type;
    public CommentStatusEnum status;
    public String fileId;
    public String attachmentId;
}
