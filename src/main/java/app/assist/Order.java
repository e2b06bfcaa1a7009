package app.assist;

/**
 * Ein Reiseauftrag in Textform, etwa "wegpunkt 4": zum nächsten Wegpunkt laufen,
 * ihn über den {@link WaypointHandler} nehmen und auf die Ankunft warten.
 */
public final class Order {

    /** Ende eines Auftrags. */
    public enum OrderStatus {
        ANGEKOMMEN("angekommen"),
        KEIN_WEGPUNKT("kein Wegpunkt in der Nähe"),
        ABGEBROCHEN("abgebrochen");

        public final String label;

        OrderStatus(String label) {
            this.label = label;
        }
    }

    /** Zielgebiet. */
    public final int targetArea;
    /** null, solange der Auftrag läuft. */
    public OrderStatus status;
    public String progressText = "";
    public String statusMessage = "";

    private boolean opened;
    private long startTime = -1;

    private Order(int targetArea) {
        this.targetArea = targetArea;
    }

    /** Liest "wegpunkt N"; null für einen anderen Text. */
    public static Order parseOrder(String text) {
        String[] parts = text.trim().split("\\s+");
        if (parts.length != 2 || !parts[0].equals("wegpunkt")) return null;
        try {
            return new Order(Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Ein Schritt: zum Wegpunkt laufen, ihn öffnen und den Handler arbeiten lassen. */
    public Navigator.MoveCommand step(SaveState save, SaveState.Room room, SaveState.Profile profile,
                                      Navigator nav, WaypointHandler waypoint, long now) {
        if (startTime < 0) startTime = now;
        if (status != null) return new Navigator.MoveCommand();
        if (opened) {
            Navigator.MoveCommand cmd = waypoint.tick(save, now);
            progressText = waypoint.status;
            if (!waypoint.isActive()) {
                if (save.areaId == targetArea) {
                    status = OrderStatus.ANGEKOMMEN;
                } else {
                    status = OrderStatus.ABGEBROCHEN;
                    statusMessage = waypoint.failReason != null ? waypoint.failReason : "";
                }
            }
            return cmd;
        }
        SaveState.Unit target = WaypointHandler.findNearestTarget(save);
        if (target == null) {
            if (now - startTime > 20_000L) {
                status = OrderStatus.KEIN_WEGPUNKT;
                statusMessage = "nach 20 s kein Wegpunkt zu sehen";
                return new Navigator.MoveCommand();
            }
            // Kein Wegpunkt im Bild: das Gebiet weiter abdecken.
            Navigator.MoveCommand cmd = nav.nextMove(save, room, now);
            progressText = "Wegpunkt suchen: " + cmd.label;
            return cmd;
        }
        double[] at = Navigator.interactionPoint(save, target);
        double dist = Math.hypot(at[0] - save.worldX, at[1] - save.worldY);
        Navigator.MoveCommand cmd = new Navigator.MoveCommand();
        if (save.scaledDistance(target) > Navigator.tileDiagonal * 2.5) {
            cmd.angle = Navigator.headingFor(at[0] - save.worldX, at[1] - save.worldY);
            cmd.label = "zum Wegpunkt";
            progressText = "zum Wegpunkt, noch " + Math.round(dist) + " Subtiles";
            return cmd;
        }
        opened = true;
        waypoint.beginOpening(save, targetArea, now);
        cmd = waypoint.tick(save, now);
        progressText = waypoint.status;
        return cmd;
    }
}
