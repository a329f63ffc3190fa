/*
 * Kinds of stored document, whose toString gives the MIME type text; AgentState picks
 * APPLICATIONJSON or TYPETEXTPLAIN by whether the document parses as JSON.
 */
package uk.co.zenretia.reachlib;

public enum DocumentType {
    UNKNOWN {
        @Override
        public String toString(){
            return "Unknown";
        }
    },
    APPLICATIONJSON {
        @Override
        public String toString(){
            return "application/json";
        }
    },
    TYPETEXTPLAIN {
        @Override
        public String toString(){
            return "text/plain";
        }
    }

}
