/*
 * Plain value object for a command emitted by story elements: a command string, optional content
 * and the host that should handle it. The shorter constructors default content to "" and the host
 * to local, and the setters let callers such as StoryElementView build an action field by field.
 */
package com.elvalio.kit.stories;

public class StoryFormAction
{

    private String actionCommand;
    private String actionContent;
    private StoryActionHost actionHost;

    /**
     * Empty command and content make a default action that names no command.
     */
    public StoryFormAction()
    {
        actionCommand = "";
        actionContent = "";
        actionHost = StoryActionHost.ACTION_HOST_LOCAL;
    }

    public StoryFormAction(String command)
    {
        actionCommand = command;
        actionContent = "";
        actionHost = StoryActionHost.ACTION_HOST_LOCAL;
    }


    public StoryFormAction(String command, String content)
    {
        actionCommand = command;
        actionContent = content;
        actionHost = StoryActionHost.ACTION_HOST_LOCAL;
    }

    public StoryFormAction(String command, String content, StoryActionHost host)
    {
        actionCommand = command;
        actionContent = content;
        actionHost = host;
    }

    public String getActionCommand() { return actionCommand; }
    public void setActionCommand(String s) { actionCommand = s; }

    public String getActionContent() { return actionContent; }
    public void setActionContent(String s) { actionContent = s; }

    public StoryActionHost getActionHost() { return actionHost; }
    public void setActionHost(StoryActionHost host) { actionHost = host; }

    /**
     * Each host's toString gives its lowercase name ("local", "remote", "story") instead of the
     * constant name.
     */
    public enum StoryActionHost
    {

        ACTION_HOST_LOCAL("local"),
        ACTION_HOST_REMOTE("remote"),
        ACTION_HOST_STORY("story");

        private final String text;

        private StoryActionHost(final String t) {
            text = t;
        }

        @Override
        public String toString() {
            return text;
        }
    }

}
